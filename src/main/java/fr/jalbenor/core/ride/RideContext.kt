package fr.jalbenor.core.ride

import fr.jalbenor.core.geo.LatLon
import java.time.Instant

/**
 * The state of one tick: position, clock, equipment, previous decision.
 */
data class RideContext(
    val position: LatLon,
    val now: Instant,
    val equipped: Boolean,
    /** Previous decision, if any. */
    val previous: Decision?,
)
