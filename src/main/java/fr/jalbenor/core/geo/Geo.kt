package fr.jalbenor.core.geo

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {

    const val EARTH_RADIUS_M = 6_371_000.0

    /** Mètres par degré de latitude (≈ constant en première approximation). */
    const val METERS_PER_DEG_LAT = 111_320.0

    /** Distance orthodromique (haversine, rayon terrestre moyen). */
    fun distanceM(a: LatLon, b: LatLon): Double {
        // The differences are taken raw, so a pair that crosses the antimeridian gives a large
        // dLon.
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2).pow(2)
        // h is at most 1 in exact arithmetic, so asin(sqrt(h)) is at most π/2 and the result is at
        // most half the circumference, about 20 015 km.
        return 2 * EARTH_RADIUS_M * asin(sqrt(h))
    }

    /** Interpolation linéaire en coordonnées. */
    fun interpolate(a: LatLon, b: LatLon, fraction: Double): LatLon = LatLon(
        lat = a.lat + (b.lat - a.lat) * fraction,
        lon = a.lon + (b.lon - a.lon) * fraction,
    )
}
