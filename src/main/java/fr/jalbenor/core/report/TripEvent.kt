package fr.jalbenor.core.report

import fr.jalbenor.core.geo.LatLon
import kotlinx.serialization.Serializable

/** Événement repéré sur la trace, pour le rapport. */
@Serializable
data class TripEvent(
    val type: EventType,
    val pos: LatLon,
    val km: Double,
    val time: String,
    val label: String,
)
