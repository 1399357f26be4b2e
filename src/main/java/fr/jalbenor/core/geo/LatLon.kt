package fr.jalbenor.core.geo

import kotlinx.serialization.Serializable

/**
 * Position GPS en degrés décimaux. [toString] donne `lat,lon`, la forme qu'attendent les
 * paramètres `origin`, `destination` et `waypoints` de Google Maps.
 */
@Serializable
data class LatLon(val lat: Double, val lon: Double) {
    /**
     * Uses Kotlin's Double text with no spaces, so LatLon(49.18, -0.37) gives « 49.18,-0.37 ».
     */
    override fun toString(): String = "$lat,$lon"
}
