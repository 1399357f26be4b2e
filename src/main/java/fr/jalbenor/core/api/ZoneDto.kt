package fr.jalbenor.core.api

import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.planner.Severity
import kotlinx.serialization.Serializable

/**
 * Zone de risque pluie : un polygone (ring de points) et sa severity.
 */
@Serializable
data class ZoneDto(
    val severity: Severity,
    val ring: List<LatLon>,
)
