/*
 * Holds a latitude/longitude rectangle built from a set of points, which can be widened by a
 * margin given in meters.
 */
package fr.jalbenor.core.geo

import kotlin.math.cos

data class BoundingBox(val minLat: Double, val minLon: Double, val maxLat: Double, val maxLon: Double) {

    /**
     * Élargit la boîte d'environ [margin] mètres de toutes parts.
     */
    fun expandedByMeters(margin: Double): BoundingBox {
        val dLat = margin / Geo.METERS_PER_DEG_LAT
        // A degree of longitude shrinks with cos(latitude), so at a middle latitude of 60° a
        // margin of 1113.2 m gives dLat 0.01 and dLon 0.02.
        val dLon = margin / (Geo.METERS_PER_DEG_LAT * cos(Math.toRadians((minLat + maxLat) / 2)))
        return BoundingBox(minLat - dLat, minLon - dLon, maxLat + dLat, maxLon + dLon)
    }

    companion object {
        /**
         * minOf/maxOf throw on an empty iterable, so at least one point is required.
         */
        fun of(points: Iterable<LatLon>): BoundingBox = BoundingBox(
            points.minOf { it.lat },
            points.minOf { it.lon },
            points.maxOf { it.lat },
            points.maxOf { it.lon },
        )
    }
}
