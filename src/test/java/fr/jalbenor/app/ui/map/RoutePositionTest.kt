package fr.jalbenor.app.ui.map

import fr.jalbenor.core.geo.Geo
import fr.jalbenor.core.geo.LatLon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RoutePositionTest {
    private val a = LatLon(49.0, 0.0)
    private val b = LatLon(49.1, 0.0)
    private val c = LatLon(49.1, 0.2)
    /**
     * b is repeated to make a zero-length leg, which must not stall the walk along the line.
     */
    private val route = listOf(a, b, b, c)

    @Test
    fun pointsLieAtTheirDistanceAlongTheLine() {
        val ab = Geo.distanceM(a, b) / 1000
        val bc = Geo.distanceM(b, c) / 1000
        // Across a repeated point, into the second leg.
        val p = RoutePosition.at(route, ab + bc / 4)!!
        assertEquals(49.1, p.lat, 1e-9)
        assertEquals(0.05, p.lon, 1e-9)
        // The point half way along a→b is within 1 m of ab/2 from a.
        assertEquals(ab / 2 * 1000, Geo.distanceM(a, RoutePosition.at(route, ab / 2)!!), 1.0)
        // The ends hold before the start and past the finish; no line, no point.
        assertEquals(a, RoutePosition.at(route, -1.0))
        assertEquals(c, RoutePosition.at(route, 1000.0))
        assertEquals(a, RoutePosition.at(listOf(a), 3.0))
        assertNull(RoutePosition.at(emptyList(), 1.0))
    }
}
