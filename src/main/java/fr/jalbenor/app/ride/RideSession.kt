package fr.jalbenor.app.ride

import fr.jalbenor.core.api.SettingsDto
import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.planner.ConfidenceLevel
import fr.jalbenor.core.ride.Decision
import fr.jalbenor.core.ride.RainAhead
import kotlinx.serialization.Serializable

/**
 * Serializable state of a ride. The first eight fields are required when
 * decoding; the others fall back to their defaults.
 */
@Serializable
data class RideSession(
    val destination: LatLon,
    val stages: List<LatLon>,
    val stageIndex: Int,
    val settings: SettingsDto,
    val equipped: Boolean,
    val decision: Decision?,
    val route: List<LatLon>,
    val startedAt: String,
    val ahead: RainAhead? = null,
    val confidence: ConfidenceLevel? = null,
    val destinationLabel: String? = null,
    val simulate: Boolean = false,
    val wazeTarget: LatLon? = null,
    val answeredAt: String? = null,
    val answeredPos: LatLon? = null,
)
