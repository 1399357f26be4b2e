package fr.jalbenor.app.ui.result

import fr.jalbenor.core.planner.Severity
import fr.jalbenor.core.report.Checkpoint
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Times are shown in Paris local time whatever the device time zone is, for example 12:30Z shows
 * as 14:30 in summer.
 */
private val clockFormat = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Europe/Paris"))

/**
 * Transforme les points du rapport en lignes de timeline (heure · lieu · verdict).
 * Libellé de repli « km N » si le point n'a pas de nom.
 */
fun checkpointRows(
    checkpoints: List<Checkpoint>,
    weatherAvailable: Boolean,
): List<CheckpointRow> = checkpoints.mapIndexed { index, cp ->
    val base = cp.name ?: "km ${Math.round(cp.km)}"
    val place = when {
        // A single checkpoint gets no suffix. With two or more, the first is "départ" and the last
        // is "arrivée".
        index == 0 && checkpoints.size > 1 -> "$base · départ"
        index == checkpoints.lastIndex && index > 0 -> "$base · arrivée"
        else -> base
    }
    // Any time that cannot be parsed as an ISO instant, including a missing one, shows "--:--"
    // instead of failing the row.
    val time = try {
        clockFormat.format(Instant.parse(cp.time))
    } catch (e: Throwable) {
        "--:--"
    }
    val mm = cp.rainMmH
    // Order matters here. Missing weather overrides everything, and a null severity or rain rate
    // is caught before `mm` is used below.
    val (condition, kind) = when {
        !weatherAvailable -> "Météo indisponible" to CheckpointKind.UNCERTAIN
        cp.severity == null || mm == null -> "Prévision incertaine" to CheckpointKind.UNCERTAIN
        cp.severity == Severity.STORM -> "Orage ${formatRainMm(mm)} mm/h" to CheckpointKind.STORM
        cp.severity == Severity.RAIN -> "Pluie ${formatRainMm(mm)} mm/h" to CheckpointKind.RAIN
        else -> "Sec" to CheckpointKind.DRY
    }
    CheckpointRow(time = time, place = place, condition = condition, kind = kind)
}

// "< 0,1" pour les valeurs sous 0,05 mm/h, sinon une décimale au format français.
private fun formatRainMm(mm: Double): String =
    if (mm < 0.05) "< 0,1" else "%.1f".format(Locale.FRANCE, mm)
