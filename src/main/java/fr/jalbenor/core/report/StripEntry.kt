package fr.jalbenor.core.report

import kotlinx.serialization.Serializable

/**
 * Un chip de la frise : un scénario shifté par rapport au départ du trajet.
 * [shiftMin] = décalage en minutes (0 = départ choisi, <0 = plus tôt, >0 = plus tard).
 */
@Serializable
data class StripEntry(
    val shiftMin: Int,
    val departure: String,
    val rainKm: Double?,
    val stormKm: Double?,
    val rainSharePct: Double?,
    val durationMin: Int,
    val level: VerdictLevel,
)
