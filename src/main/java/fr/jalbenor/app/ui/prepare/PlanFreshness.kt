package fr.jalbenor.app.ui.prepare

import fr.jalbenor.core.report.StripEntry
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Day and time are always read in Paris time, whatever the device zone, so "aujourd'hui" and
 * "hier" switch at Paris midnight.
 */
private val PARIS: ZoneId = ZoneId.of("Europe/Paris")

private val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(PARIS)

private val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM").withZone(PARIS)

/** Âge devenu absolu : l'âge au calcul plus le temps écoulé depuis réception du plan. */
internal fun forecastAgeMin(
    ageMin: Int?,
    receivedAt: Instant,
    now: Instant,
): Int? = ageMin?.let { it + Duration.between(receivedAt, now).toMinutes().coerceAtLeast(0).toInt() }

/** "il y a 42 min" sous l'heure ; "il y a 1 h 23" au-delà d'une heure. */
internal fun agoText(minutes: Int): String =
    if (minutes < 60) {
        "il y a $minutes min"
    } else {
        "il y a ${minutes / 60} h ${"%02d".format(minutes % 60)}"
    }

/**
 * "plan d'hier à 04:12" : aujourd'hui → "plan d'aujourd'hui" ; hier → "plan d'hier" ;
 * plus vieux → date. L'heure de réception suit toujours.
 */
internal fun planOfText(
    receivedAt: Instant,
    now: Instant,
): String {
    // A plan received at 23:50 and viewed at 00:10 Paris time reads "plan d'hier à 23:50".
    val receivedDay = receivedAt.atZone(PARIS).toLocalDate()
    val today = now.atZone(PARIS).toLocalDate()
    val day =
        when {
            receivedDay == today -> "plan d'aujourd'hui"
            receivedDay == today.minusDays(1) -> "plan d'hier"
            else -> "plan du ${DAY.format(receivedAt)}"
        }
    return "$day à ${CLOCK.format(receivedAt)}"
}

/**
 * Index du créneau choisi : celui dont le départ vaut [selected] (parse tolérant), sinon la cible
 * (shift 0), sinon null.
 */
internal fun chosenStripIndex(
    entries: List<StripEntry>,
    selected: Instant?,
): Int? {
    // A departure that fails to parse counts as no match instead of throwing, and the shift-0
    // entry is used.
    if (selected != null) {
        val index =
            entries.indexOfFirst { runCatching { Instant.parse(it.departure) }.getOrNull() == selected }
        if (index >= 0) return index
    }
    val anchor = entries.indexOfFirst { it.shiftMin == 0 }
    return if (anchor >= 0) anchor else null
}
