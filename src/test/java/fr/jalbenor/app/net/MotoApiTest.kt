/*
 * Tests MotoApi against a MockWebServer whose base URL ends in /moto/, the access with key k1
 * supplied by a lambda. Queued responses are served in order, one per call, so each test makes its
 * calls in the same order as its enqueue calls.
 */
package fr.jalbenor.app.net

import fr.jalbenor.app.settings.AccessConfig
import fr.jalbenor.core.api.PlanRequest
import fr.jalbenor.core.api.PlanResponse
import fr.jalbenor.core.api.apiJson
import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.planner.ConfidenceLevel
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MotoApiTest {
    /**
     * Started at construction; JUnit creates a new instance per test, so each test gets its own
     * server and queue.
     */
    private val server = MockWebServer().apply { start() }
    private val access = AccessConfig(server.url("/moto/").toString(), "k1")
    private val api = MotoApi { access }

    @After fun stop() = server.shutdown()

    /**
     * Checks both directions: the answer decodes to an equal PlanResponse, and the request is a
     * POST to api/plan under the base path with the key in X-Api-Key and a body that decodes back
     * to the request.
     */
    @Test fun `plan posts the request with the key and reads the answer`() = runBlocking {
        val caen = LatLon(49.18, -0.37)
        val lisieux = LatLon(49.15, 0.23)
        val answer = PlanResponse(listOf(caen, lisieux), listOf(caen, lisieux), 47.4, 44, 0.0, 10.0, 0.0,
            ConfidenceLevel.HIGH, true, listOf(lisieux), optimal = "direct")
        server.enqueue(MockResponse().setBody(apiJson.encodeToString(PlanResponse.serializer(), answer)))

        val result = api.plan(PlanRequest(caen, lisieux))

        assertEquals(ApiResult.Ok(answer), result)
        val sent = server.takeRequest()
        assertEquals("POST /moto/api/plan", "${sent.method} ${sent.path}")
        assertEquals("k1", sent.getHeader("X-Api-Key"))
        assertEquals(PlanRequest(caen, lisieux), apiJson.decodeFromString(PlanRequest.serializer(), sent.body.readUtf8()))
    }

    @Test fun `frames are read with their time and kind`() = runBlocking {
        server.enqueue(MockResponse().setBody(
            """{"source":"Source : test","frames":[{"id":"1","time":"2026-01-01T10:00:00Z","radar":true},""" +
                """{"id":"2","time":"2026-01-01T10:15:00Z","radar":false}]}"""))

        // A cast, not a check: any result other than Ok fails here with a ClassCastException.
        val frames = (api.frames() as ApiResult.Ok).value

        assertEquals("Source : test", frames.source)
        assertEquals(listOf(RainFrame("1", Instant.parse("2026-01-01T10:00:00Z"), true),
            RainFrame("2", Instant.parse("2026-01-01T10:15:00Z"), false)), frames.frames)
    }

    /**
     * Served in order: 401 gives KeyRefused, 503 with an error body gives Failed, HTML where
     * frames expect JSON gives Failed, an empty 200 gives Ok for checkKey. A lambda returning no
     * access gives KeyRefused, and after shutdown the connection fails, which gives Offline.
     */
    @Test fun `refusals, failures and no connection are told apart`() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setResponseCode(503).setBody("""{"error":"GraphHopper injoignable"}"""))
        server.enqueue(MockResponse().setBody("<html>pas du JSON</html>"))
        server.enqueue(MockResponse())

        assertEquals(ApiResult.KeyRefused, api.checkKey())
        assertTrue(api.checkKey() is ApiResult.Failed)
        assertTrue(api.frames() is ApiResult.Failed)
        assertEquals(ApiResult.Ok(Unit), api.checkKey())
        assertEquals(ApiResult.KeyRefused, MotoApi { null }.checkKey())
        server.shutdown()
        assertEquals(ApiResult.Offline, api.checkKey())
    }
}
