/*
 * Tests Exports' three outputs for a straight route east along lat 45, from lon 5.0 to 5.9: a
 * Google Maps directions URL, a GPX document and an HTML map of a planned trip. It also tests the
 * bound on URL waypoints.
 */
package fr.jalbenor.core.export

import fr.jalbenor.core.DETOUR
import fr.jalbenor.core.FakeRouter
import fr.jalbenor.core.FixedWeather
import fr.jalbenor.core.T0
import fr.jalbenor.core.band
import fr.jalbenor.core.line
import fr.jalbenor.core.ll
import fr.jalbenor.core.planner.RainPlanner
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class ExportsTest {
    private val route = line(ll(45.0, 5.0), ll(45.0, 5.9))

    @Test fun exportsGoogleMapsGpxAndHtml() {
        val url = Exports.googleMapsUrl(route, waypoints = 2).toHttpUrl()
        assertEquals("45.0,5.0", url.queryParameter("origin"))
        assertEquals("45.0,5.9", url.queryParameter("destination"))
        val via = url.queryParameter("waypoints")!!.split("|").map { it.split(",")[1].toDouble() }
        // Two waypoints fall at lon 5.3 and 5.6, dividing the line into thirds, and are compared
        // after rounding to one decimal.
        assertEquals(listOf(5.3, 5.6), via.map { Math.round(it * 10) / 10.0 })

        val gpx = Exports.gpx(route, "Trajet vers <Die> & retour", routePoints = 3)
        // Three requested route points yield five rtept elements, the track keeps the line's two
        // vertices, and the name's <, > and & are escaped.
        assertEquals(5, Regex("<rtept ").findAll(gpx).count())
        assertTrue(gpx.contains("""<rtept lat="45.00000" lon="5.00000"><name>P0</name></rtept>"""))
        assertTrue(gpx.contains("<name>Trajet vers &lt;Die&gt; &amp; retour</name>"))
        assertEquals(2, Regex("<trkpt ").findAll(gpx).count())

        val plan = RainPlanner(FakeRouter(), FixedWeather { band(5.4, 5.6, mm = 30f) }).plan(ll(45.0, 5.0), ll(45.0, 6.0), T0)
        val html = Exports.htmlMap(plan)
        // With 30 mm/h on the direct line, the planner keeps DETOUR. The storm flag comes from the
        // grid's thunder code at 20 mm/h or more.
        assertTrue(html.contains("<b>Retenu</b> (bleu, évitement 1) : 85 km, 85 min"))
        assertTrue(html.contains("\"storm\":true"))
        assertTrue(html.contains("[${"%.5f".format(java.util.Locale.ROOT, DETOUR.points[1].pos.lat)},"))
    }

    @Test fun waypointCountIsBoundedAndZeroLeavesThemOut() {
        assertTrue(Exports.googleMapsUrl(route, 0).toHttpUrl().queryParameter("waypoints") == null)
        // Nine waypoints is the most accepted; ten throws IllegalArgumentException, and zero drops
        // the parameter.
        assertEquals(9, Exports.googleMapsUrl(route, 9).toHttpUrl().queryParameter("waypoints")!!.split("|").size)
        try { Exports.googleMapsUrl(route, 10); fail() } catch (_: IllegalArgumentException) {}
    }
}
