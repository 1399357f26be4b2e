package fr.jalbenor.core.api

import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.planner.ConfidenceLevel
import fr.jalbenor.core.ride.Decision
import fr.jalbenor.core.ride.RainAhead
import kotlinx.serialization.Serializable

/** Ride update response: decision, stages, confidence, optional rain ahead and the route polyline. */
@Serializable
data class RideUpdateResponse(
    val decision: Decision,
    val stages: List<LatLon>,
    val confidence: ConfidenceLevel,
    val weatherAvailable: Boolean,
    val ahead: RainAhead? = null,
    // Route geometry; empty when not provided.
    val route: List<LatLon> = emptyList(),
)
