package fr.jalbenor.core.routing

import fr.jalbenor.core.geo.Geo
import fr.jalbenor.core.geo.LatLon

/**
 * Itinéraire mis à plat : un `RoutePoint` par sommet, avec l'abscisse curviligne
 * depuis le départ et une *heure prévue*.
 */
class Route(val points: List<RoutePoint>) {
    init {
        // A single point has no segment, and distanceM and durationS read the last point.
        require(points.size >= 2) { "Un itinéraire a au moins deux points" }
    }

    val distanceM: Double get() = points.last().distFromStartM
    val durationS: Double get() = points.last().timeFromStartS

    /**
     * Ré-échantillonne régulièrement (pas constant ≈ [stepM]). Le dernier point est
     * toujours conservé.
     */
    fun resample(stepM: Double): List<RoutePoint> {
        val out = mutableListOf(points.first())
        var next = stepM
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            val segLen = b.distFromStartM - a.distFromStartM
            // Zero-length segments (repeated vertices) are skipped so t never divides by zero.
            if (segLen <= 0.0) continue
            // next carries over between segments, so spacing is measured along the whole route,
            // not per segment.
            while (next <= b.distFromStartM) {
                val t = (next - a.distFromStartM) / segLen
                out.add(
                    RoutePoint(
                        pos = Geo.interpolate(a.pos, b.pos, t),
                        distFromStartM = next,
                        timeFromStartS = a.timeFromStartS + t * (b.timeFromStartS - a.timeFromStartS),
                    ),
                )
                next += stepM
            }
        }
        // Adds the true end only if the last sample fell short; a route of 250 m with step 100
        // yields 0, 100, 200, 250.
        if (out.last().distFromStartM < distanceM) out.add(points.last())
        return out
    }

    /** Point d'[among] le plus proche de [p]. */
    fun nearest(p: LatLon, among: List<RoutePoint> = points): RoutePoint =
        among.minBy { Geo.distanceM(it.pos, p) }

    companion object {
        /**
         * Bâtit un [Route] depuis une géométrie et des intervalles de temps
         * (index de début, index de fin, durée en millisecondes).
         */
        fun fromGeometry(
            coords: List<LatLon>,
            timeIntervals: List<Triple<Int, Int, Long>>,
        ): Route {
            // Abscisse curviligne (cumul des longueurs de sommets consécutifs).
            val dist = DoubleArray(coords.size)
            for (i in 1 until coords.size) dist[i] = dist[i - 1] + Geo.distanceM(coords[i - 1], coords[i])

            // Temps prévu par sommet : interpolation LINÉAIRE EN DISTANCE dans chaque
            // intervalle. Hypothèse de vitesse constante intra-intervalle ; intervalle
            // de longueur nulle : répartition égale entre ses sommets.
            val times = DoubleArray(coords.size)
            for ((a, b, dur) in timeIntervals) {
                val total = dist[b] - dist[a]
                for (j in a + 1..b) {
                    // A zero-length interval spreads its duration evenly over its b - a steps;
                    // this divides by zero when a == b, but then the loop body never runs.
                    val part = if (total > 0.0) (dist[j] - dist[j - 1]) / total else 1.0 / (b - a)
                    // Each interval continues from the time already at its start vertex, so
                    // intervals must be given in order; vertices no interval covers keep time 0.
                    times[j] = times[j - 1] + part * dur / 1000.0
                }
            }

            return Route((coords.indices).map { i -> RoutePoint(coords[i], dist[i], times[i]) })
        }
    }
}
