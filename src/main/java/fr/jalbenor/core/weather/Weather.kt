package fr.jalbenor.core.weather

import java.time.Instant

/** Identifiant de la source AROME-PI. */
const val AROME_PI_SOURCE = "AROME-PI"

/**
 * Identifiant de la source PIAF.
 */
const val PIAF_SOURCE = "PIAF"

/**
 * Instant de calcul du premier run de [effectiveNowcasts] dont la fin, diminuée de [halfSlotS]
 * secondes, est postérieure à [t] ; à défaut, [WeatherField.issuedAt].
 */
fun WeatherField.issuedAtFor(t: Instant, halfSlotS: Long): Instant? {
    // With halfSlotS 450, a span ending 12:00 covers t only before 11:52:30. A later t falls to
    // the next span, or to issuedAt.
    effectiveNowcasts().firstOrNull { t.isBefore(it.until.minusSeconds(halfSlotS)) }?.issuedAt?.let { return it }
    return issuedAt
}

/**
 * [WeatherField.nowcasts], ou à défaut un span unique bâti sur [WeatherField.nowcastUntil] et
 * [WeatherField.nowcastIssuedAt] quand les deux sont connus.
 */
fun WeatherField.effectiveNowcasts(): List<NowcastSpan> =
    nowcasts.ifEmpty {
        val until = nowcastUntil
        val issued = nowcastIssuedAt
        // This fallback only matters when an implementation overrides nowcastUntil and
        // nowcastIssuedAt. With defaults both are null and the result is empty.
        if (until != null && issued != null) listOf(NowcastSpan(until, issued)) else emptyList()
    }

/** Span unique si [until] et [issuedAt] sont connus, sinon liste vide. */
fun singleSpan(until: Instant?, issuedAt: Instant?): List<NowcastSpan> =
    if (until != null && issuedAt != null) listOf(NowcastSpan(until, issuedAt)) else emptyList()

/**
 * Fusionne les runs nowcast de [all] en une suite ordonnée : pour chaque `until` distinct, parmi
 * les spans de chaque source qui couvrent cet instant, celui au `issuedAt` le plus ancien est
 * retenu (le premier en cas d'égalité) ; les tranches consécutives d'un même run sont fusionnées.
 *
 * Vide si [all] est vide ou si l'une des listes l'est ; la fusion s'arrête au premier instant
 * qu'une source ne couvre plus.
 */
fun mergeNowcasts(all: Collection<List<NowcastSpan>>): List<NowcastSpan> {
    // One source with no spans could never cover any instant.
    if (all.isEmpty() || all.any { it.isEmpty() }) return emptyList()
    val results = ArrayList<NowcastSpan>()
    for (until in all.flatMap { spans -> spans.map { it.until } }.distinct().sorted()) {
        // This return leaves mergeNowcasts itself, not just the lambda, keeping the spans already
        // built.
        val covering = all.map { spans -> spans.firstOrNull { !it.until.isBefore(until) } ?: return results }
        val chosen = covering.minBy { it.issuedAt }
        val last = results.lastOrNull()
        // Spans extend only when both issuedAt and source match. Equal issue times from different
        // sources stay separate.
        if (last != null && last.issuedAt == chosen.issuedAt && last.source == chosen.source) {
            results[results.lastIndex] = NowcastSpan(until, chosen.issuedAt, chosen.source) // le run retenu s'étend jusqu'ici
        } else results.add(NowcastSpan(until, chosen.issuedAt, chosen.source))
    }
    return results
}
