package fr.jalbenor.core.report

import kotlinx.serialization.Serializable

/**
 * Rapport d'un trajet ([TripReporter]) : verdict, parts de pluie, profils, événements, points
 * horaires, prévision et bandeau de départs. [profile] est null sans météo.
 */
@Serializable
data class TripReport(
    val verdict: Verdict,
    /** Durée du trajet direct, en minutes. */
    val directDurationMin: Int,
    val bestRouteRainSharePct: Double?,
    val directRouteRainSharePct: Double?,
    val profile: RainProfile?,
    val events: List<TripEvent>,
    val checkpoints: List<Checkpoint>,
    val forecast: ForecastInfo,
    val departureStrip: List<StripEntry>,
)
