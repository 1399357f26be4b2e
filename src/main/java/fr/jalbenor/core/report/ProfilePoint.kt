/*
 * Serializable profile sample at a distance in km with a time as text; rain rate and severity may
 * be null, but confidence is always set.
 */
package fr.jalbenor.core.report

import fr.jalbenor.core.planner.ConfidenceLevel
import fr.jalbenor.core.planner.Severity
import kotlinx.serialization.Serializable

@Serializable
data class ProfilePoint(
    val km: Double,
    val time: String,
    val rainMmH: Double?,
    val severity: Severity?,
    val confidence: ConfidenceLevel,
)
