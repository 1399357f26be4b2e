/*
 * Bundles a ride decision, the rain ahead and the confidence with status flags. All defaults are
 * null or false, so RideInfo() means nothing is known yet.
 */
package fr.jalbenor.app.ride

import fr.jalbenor.core.planner.ConfidenceLevel
import fr.jalbenor.core.ride.Decision
import fr.jalbenor.core.ride.RainAhead

data class RideInfo(
    val decision: Decision? = null,
    val ahead: RainAhead? = null,
    val confidence: ConfidenceLevel? = null,
    val offline: Boolean = false,
    val canGearUp: Boolean = false,
    val keyRefused: Boolean = false,
    val serverDown: Boolean = false,
)
