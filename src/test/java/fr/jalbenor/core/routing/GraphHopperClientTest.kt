/*
 * Tests GraphHopperClient against a MockWebServer. A route request is posted to /route with the
 * moto profile and lon/lat points. A custom model carries road-preference priority clauses, then
 * one clause and one area per priority group of avoid polygons. The answer's coordinates and
 * per-segment times are turned into route points with cumulative seconds. HTTP and connection
 * failures are sorted into RoutingException or RoutingUnavailableException.
 */
package fr.jalbenor.core.routing

import fr.jalbenor.core.ll
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class GraphHopperClientTest {
    private val server = MockWebServer().apply { start() }
    /**
     * The server URL ends in '/', which is trimmed so the client can append "/route" itself.
     */
    private val client = GraphHopperClient(server.url("/").toString().trimEnd('/'))

    @After fun stop() = server.shutdown()

    /**
     * Two segments take 1,800,000 ms and 600,000 ms, which become cumulative times of 0, 1800 and
     * 2400 s.
     */
    private val answer = """{"paths":[{"distance":1,"points":{"type":"LineString","coordinates":
        [[5.0,45.0],[5.5,45.0],[6.0,45.0]]},"details":{"time":[[0,1,1800000],[1,2,600000]]}}]}"""

    @Test fun routesThroughGraphHopper() {
        server.enqueue(MockResponse().setBody(answer))
        // The last vertex repeats the first to close the ring. The storm copy has a lower priority
        // factor (0.01), and the rain zone is passed twice.
        val rain = AvoidArea(listOf(ll(45.0, 5.4), ll(45.1, 5.4), ll(45.1, 5.5), ll(45.0, 5.4)), 0.1)
        val storm = rain.copy(priority = 0.01)
        val route = client.route(ll(45.0, 5.0), ll(45.0, 6.0), listOf(rain, storm, rain), RoadSettings(curviness = 0.4))

        val req = server.takeRequest()
        assertEquals("/route", req.path)
        val body = Json.parseToJsonElement(req.body.readUtf8()).jsonObject
        assertEquals("moto", body["profile"]!!.jsonPrimitive.content)
        // Points are sent as [lon, lat].
        assertEquals("[[5.0,45.0],[6.0,45.0]]", body["points"].toString())
        val model = body["custom_model"]!!.jsonObject
        // Road clauses first, then one clause per priority group, lowest priority first.
        assertEquals(listOf("road_class == MOTORWAY", "toll != NO", "curvature > 0.9", "in_avoid_0", "in_avoid_1"),
            model["priority"]!!.jsonArray.map { it.jsonObject["if"]!!.jsonPrimitive.content })
        assertEquals(listOf("0.0", "0.3", "0.8", "0.01", "0.1"),
            model["priority"]!!.jsonArray.map { it.jsonObject["multiply_by"]!!.jsonPrimitive.content })
        val features = model["areas"]!!.jsonObject["features"]!!.jsonArray.map { it.jsonObject }
        assertEquals(listOf("avoid_0", "avoid_1"), features.map { it["id"]!!.jsonPrimitive.content })
        val polygons = features[1]["geometry"]!!.jsonObject["coordinates"]!!.jsonArray
        // The repeated rain zone is not merged away: both copies land in the 0.1 group's
        // MultiPolygon.
        assertEquals(2, polygons.size) // both rain zones in one MultiPolygon
        assertEquals("[5.4,45.1]", polygons[0].jsonArray[0].jsonArray[1].toString())

        assertEquals(listOf(ll(45.0, 5.0), ll(45.0, 5.5), ll(45.0, 6.0)), route.points.map { it.pos })
        assertEquals(listOf(0.0, 1800.0, 2400.0), route.points.map { it.timeFromStartS })
    }

    @Test fun noAreasAndNoRoadPreferencesSendAnEmptyModel() {
        server.enqueue(MockResponse().setBody(answer))
        // Both road avoidances off and a curviness of 0.0 add no clauses.
        client.route(ll(45.0, 5.0), ll(45.0, 6.0), road = RoadSettings(false, false, 0.0))
        val model = Json.parseToJsonElement(server.takeRequest().body.readUtf8()).jsonObject["custom_model"]!!.jsonObject
        assertTrue(model["priority"]!!.jsonArray.isEmpty())
        assertFalse("areas" in model)
    }

    @Test fun failuresAreSortedIntoRejectedAndUnavailable() {
        server.enqueue(MockResponse().setResponseCode(400).setBody("Point not found"))
        // The 503 body is 500 characters long, and the error message keeps only the first 200.
        server.enqueue(MockResponse().setResponseCode(503).setBody("x".repeat(500)))
        try { client.route(ll(45.0, 5.0), ll(45.0, 6.0)); fail() } catch (e: RoutingException) {
            // A 400 is a rejected request, and its body is kept in the message.
            assertEquals("GraphHopper 400 : Point not found", e.message)
        }
        try { client.route(ll(45.0, 5.0), ll(45.0, 6.0)); fail() } catch (e: RoutingUnavailableException) {
            assertEquals("GraphHopper 503 : " + "x".repeat(200), e.message)
        }
        // Once the server is down, the connection failure counts as unavailable, not rejected.
        server.shutdown()
        try { client.route(ll(45.0, 5.0), ll(45.0, 6.0)); fail() } catch (e: RoutingUnavailableException) {
            assertTrue(e.message!!.startsWith("GraphHopper injoignable"))
        }
    }
}
