package fr.jalbenor.app.ui.chart

/** Valeur reconstituée à un instant : minute de trajet + horaire + mm/h par itinéraire. */
data class Reading(
    val minute: Double,
    val clock: String,
    val km: Double,
    val directMmH: Double?,
    val proposedMmH: Double?,
    val directKm: Double? = null,
    val proposedKm: Double? = null,
)
