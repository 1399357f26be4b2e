/*
 * Serializable request pairing from and to coordinates; departure and settings default to null, so
 * input may omit them.
 */
package fr.jalbenor.core.api

import fr.jalbenor.core.geo.LatLon
import kotlinx.serialization.Serializable

@Serializable
data class PlanRequest(
    val from: LatLon,
    val to: LatLon,
    val departure: String? = null,
    val settings: SettingsDto? = null,
)
