/*
 * Describes one serializable report checkpoint: position, distance from departure, time, rain
 * intensity and severity, with a confidence level.
 */
package fr.jalbenor.core.report

import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.planner.ConfidenceLevel
import fr.jalbenor.core.planner.Severity

import kotlinx.serialization.Serializable

/**
 * Name, rain and severity may be null, but confidence is always set.
 */
@Serializable
data class Checkpoint(
    val name: String?,
    val pos: LatLon,
    /** Distance depuis le départ. */
    val km: Double,
    val time: String,
    val rainMmH: Double?,
    val severity: Severity?,
    val confidence: ConfidenceLevel,
)
