/*
 * Carries one planned trip for kotlinx serialization: route and direct-route points, distance,
 * duration, detour share, rain and storm distances, confidence and stages, plus optional extras.
 */
package fr.jalbenor.core.api

import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.planner.ConfidenceLevel
import fr.jalbenor.core.report.TripReport
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding.
 */
@Serializable
data class PlanResponse(
    val route: List<LatLon>,
    val directRoute: List<LatLon>,
    val lengthKm: Double,
    val durationMin: Int,
    val detourTimePct: Double,
    val rainKm: Double?,
    val stormKm: Double?,
    val confidence: ConfidenceLevel,
    val weatherAvailable: Boolean,
    val stages: List<LatLon>,
    val bestShift: BestShiftDto? = null,
    val report: TripReport? = null,
    val zones: List<ZoneDto> = emptyList(),
    val optimal: String? = null,
    val candidates: List<PlanCandidateDto> = emptyList(),
)
