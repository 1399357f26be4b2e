package fr.jalbenor.core.api

import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.ride.Decision
import kotlinx.serialization.Serializable

/**
 * When decoding, settings and previous may be absent and become null, while position, destination
 * and equipped are required.
 */
@Serializable
data class RideUpdateRequest(
    val position: LatLon,
    val destination: LatLon,
    val settings: SettingsDto? = null,
    val equipped: Boolean,
    val previous: Decision? = null,
)
