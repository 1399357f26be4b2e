package fr.jalbenor.core.api

import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.planner.ConfidenceLevel
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input and take their default. durationExactS
 * defaults to durationS as a Double, e.g. 1800 gives 1800.0, which works only because durationS is
 * declared earlier.
 */
@Serializable
data class PlanCandidateDto(
    val id: String,
    val durationS: Int,
    val lengthKm: Double,
    val detourTimePct: Double,
    val detourKmPct: Double,
    val rainMinutes: Int?,
    val rainKm: Double?,
    val storm: Boolean,
    val confidence: ConfidenceLevel,
    val route: List<LatLon>,
    val stages: List<LatLon>,
    // Rapport météo de la candidate — null si absent.
    val report: CandidateTripReport? = null,
    // Kilométrage passant par une zone d'orage. 0 si aucun.
    val stormKm: Double = 0.0,
    // Vrai si des données météo ont manqué.
    val weatherMissing: Boolean = false,
    // Exposition cumulée estimée à la pluie.
    val exposureScore: Double? = null,
    // Durée exacte (s) — vaut durationS par défaut.
    val durationExactS: Double = durationS.toDouble()
)
