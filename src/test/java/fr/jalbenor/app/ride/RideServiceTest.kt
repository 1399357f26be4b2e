/*
 * Drives the ride service under Robolectric through RideHost: each test builds a RideSession from
 * Caen toward Lisieux, starts it with RideService.start and runs the service. It then feeds
 * position fixes with RideHost.fix and checks the Waze link handed off, the RideStatus state, the
 * stored files and the overlay windows. RideHost.setUp runs before every test. The first test
 * plans a real route against Stands.backendUrl. The others point SettingsStore.access at a Backend
 * loaded with a chosen file, or at a refused key, and wait with RideHost.until because the answers
 * arrive asynchronously.
 */
package fr.jalbenor.app.ride

import fr.jalbenor.app.R
import fr.jalbenor.app.Stands
import fr.jalbenor.app.net.ApiResult
import fr.jalbenor.app.net.MotoApi
import fr.jalbenor.app.settings.AccessConfig
import fr.jalbenor.app.settings.RiderPrefs
import fr.jalbenor.app.settings.SettingsStore
import fr.jalbenor.core.api.PlanRequest
import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.ride.Decision
import fr.jalbenor.core.ride.DecisionKind
import fr.jalbenor.core.ride.WazeLink
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
class RideServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val caen = LatLon(49.1829, -0.3707)
    private val lisieux = LatLon(49.1466, 0.2266)

    @Before fun host() = RideHost.setUp()

    /**
     * Builds a ride toward Lisieux at stage index 0 with the default rider settings in server
     * form; the route given after it is Caen followed by the stages, and previous seeds the last
     * decision the ride knows.
     */
    private fun session(stages: List<LatLon>, previous: Decision? = null) = RideSession(
        lisieux, stages, 0, RiderPrefs().toSettingsDto(), false, previous, listOf(caen) + stages,
        Instant.now().toString(), destinationLabel = "Lisieux",
    )

    @Test fun `each stage reached hands Waze the next one, the last ends the ride`() {
        Stands.pair(app)
        // Pairs the app, then asks the backend for a real plan; more than two stages are required
        // so the loop below crosses at least one middle stage before the last.
        val plan = runBlocking { MotoApi { AccessConfig(Stands.backendUrl, Stands.KEY) }.plan(PlanRequest(caen, lisieux)) }
        val stages = (plan as ApiResult.Ok).value.stages
        assertTrue(stages.size > 2)

        assertTrue(RideService.start(app, session(stages)))
        val service = RideHost.runService()
        assertEquals(WazeLink.navigateUri(stages[0]), RideHost.waze())
        // Reaching stage i-1 must advance the ride to stage i: Waze gets that stage's URI, the
        // status reports i of stages.size, and the session saved in filesDir already holds
        // stageIndex i. With 4 stages, fixes at stages 0, 1 and 2 give Running(1, 4, …),
        // Running(2, 4, …) and Running(3, 4, …).
        for (i in 1..stages.lastIndex) {
            RideHost.fix(stages[i - 1])
            assertEquals(WazeLink.navigateUri(stages[i]), RideHost.waze())
            assertEquals(RideState.Running(i, stages.size, stages[i]), RideStatus.state.value)
            assertEquals(i, RideSessionStore(app.filesDir).load()!!.stageIndex)
        }
        // A fix at the last stage ends the ride: Arrived state, the service stops itself, the
        // saved session and the health flag are cleared, and no overlay window is left.
        RideHost.fix(stages.last())

        assertEquals(RideState.Arrived, RideStatus.state.value)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(RideSessionStore(app.filesDir).load())
        assertFalse(RideHealthStore(app).rideActive)
        assertTrue(RideHost.windows().isEmpty())
        // RideService.running is only checked after destroy, the end of the service's lifecycle.
        service.destroy()
        assertFalse(RideService.running)
    }

    @Test fun `the answer shows in the bubble, a new advice in the card with the sound, equipped goes in the next update`() {
        // Rain all day long over the road to Lisieux: the advice is to gear up.
        val rain = File.createTempFile("rain", ".tsv").apply { writeText("large 49.16 -0.05 12 4 no -60 1440 0 0\n") }
        // Port 0 is passed and the real port is read back from address, so the access stored next
        // reaches this Backend.
        val backend = Backend.start(0, Stands.KEY, rain)
        SettingsStore(app).access = AccessConfig("http://127.0.0.1:${backend.address.port}", Stands.KEY)
        val players = mutableListOf<ShadowMediaPlayer>()
        // Records every MediaPlayer created, so the sounds played can be checked by their resource
        // id.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }

        // The previous decision is DRY, so the rain advice counts as new and must open the card
        // with the alert sound.
        RideService.start(app, session(listOf(lisieux), Decision(DecisionKind.DRY, "Sec")))
        RideHost.runService()
        RideHost.fix(caen)
        // Two windows means the bubble plus the advice card; the part of the bubble before " · "
        // holds distance and destination.
        RideHost.until { RideHost.windows().size == 2 }
        assertEquals("12 km Arrivée", RideHost.bubble().substringBefore(" · "))
        assertTrue(RideHost.windows()[1].contentDescription.startsWith("Équipe-toi"))
        assertEquals(listOf(R.raw.alert), players.map { it.sourceResId })

        // Sound is switched off before the second update, so the alert list must still hold one
        // entry at the end.
        SettingsStore(app).update { it.copy(sound = false) }
        RideHost.tap(RideHost.windows()[1], 52f) // « Je suis équipé »
        assertEquals(1, RideHost.windows().size)
        // The next update carries the equipped answer: the bubble counts minutes under rain and
        // the card says still under rain, with no new sound.
        RideHost.fix(caen)
        RideHost.until { RideHost.windows().size == 2 }
        assertTrue(RideHost.bubble(), "min sous la pluie" in RideHost.bubble())
        assertTrue(RideHost.windows()[1].contentDescription.startsWith("Encore sous la pluie"))
        // A tap elsewhere on the card closes it as well.
        RideHost.tap(RideHost.windows()[1], 5f) // elsewhere on the card
        assertEquals(1, RideHost.windows().size)
        assertEquals(listOf(R.raw.alert), players.map { it.sourceResId })
        backend.stop(0)
    }

    @Test fun `a stopped backend or a refused key shows in the bubble`() {
        // A Backend started and then stopped leaves a port nothing answers on, for the offline
        // case; the second case keeps the real backend with a key other than Stands.KEY.
        val stopped = Backend.start(0, Stands.KEY, File("stubs/scenario.tsv")).apply { stop(0) }
        for ((access, notice) in listOf(
            AccessConfig("http://127.0.0.1:${stopped.address.port}", Stands.KEY) to "Hors ligne",
            AccessConfig(Stands.backendUrl, "autre") to "Clé d'accès refusée",
        )) {
            SettingsStore(app).access = access
            RideService.start(app, session(listOf(lisieux)))
            val service = RideHost.runService()
            RideHost.fix(caen)
            RideHost.until { notice in RideHost.bubble() }
            // Each round stops and destroys the service, so the next start does not find a ride
            // still running.
            RideService.stop(app)
            service.destroy()
        }
    }
}
