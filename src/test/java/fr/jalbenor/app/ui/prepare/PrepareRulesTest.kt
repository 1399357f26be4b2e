/*
 * Checks the Prepare screen's rules at three levels. PlanRepository is tested against the real
 * backend and against a closed port, both sharing one directory. PrepareViewModel is driven by a
 * Source whose answers the test releases by hand. PrepareState's detour choice is tested among
 * plan candidates. Source records each request with its labels and suspends on a
 * CompletableDeferred, so LOADING or UPDATING can be seen before answer completes it; idle then
 * runs the main looper so the view model takes the outcome in.
 */
package fr.jalbenor.app.ui.prepare

import android.os.Looper
import fr.jalbenor.app.Stands
import fr.jalbenor.app.net.ApiResult
import fr.jalbenor.app.net.MotoApi
import fr.jalbenor.app.plan.Place
import fr.jalbenor.app.plan.PlanOutcome
import fr.jalbenor.app.plan.PlanRepository
import fr.jalbenor.app.plan.PlanSource
import fr.jalbenor.app.plan.SavedPlan
import fr.jalbenor.app.settings.AccessConfig
import fr.jalbenor.app.settings.RiderPrefs
import fr.jalbenor.app.settings.SettingsStore
import fr.jalbenor.core.api.BestShiftDto
import fr.jalbenor.core.api.PlanCandidateDto
import fr.jalbenor.core.api.PlanRequest
import fr.jalbenor.core.api.PlanResponse
import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.planner.ConfidenceLevel
import java.nio.file.Files
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules under the Prepare screen: the repository's outcomes, the view model's phases, the detour selection. */
@RunWith(RobolectricTestRunner::class)
class PrepareRulesTest {
    private val caen = Place("Caen", LatLon(49.1829, -0.3707))
    private val lisieux = Place("Lisieux", LatLon(49.1466, 0.2266))
    private val bayeux = Place("Bayeux", LatLon(49.2764, -0.7024))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Every numeric field is fixed, and only the route, the candidates and a best shift vary,
     * which are what the tests read.
     */
    private fun response(route: List<LatLon>, candidates: List<PlanCandidateDto> = emptyList()) = PlanResponse(
        route, route, 60.0, 60, 0.0, 0.0, 0.0, ConfidenceLevel.HIGH, true, route.takeLast(1),
        bestShift = BestShiftDto("2030-01-01T08:00:00Z"), optimal = "long", candidates = candidates,
    )

    private fun plan(request: PlanRequest) =
        SavedPlan(request, response(listOf(request.from, request.to)), Instant.now(), "Caen", "Lisieux")

    /** A plan source that answers when the test says so. */
    private class Source(val last: SavedPlan? = null) : PlanSource {
        val asked = mutableListOf<Pair<PlanRequest, Pair<String, String?>?>>()
        private var next = CompletableDeferred<PlanOutcome>()

        override suspend fun plan(request: PlanRequest, labels: Pair<String, String?>?): PlanOutcome {
            asked += request to labels
            return next.await()
        }

        override suspend fun lastPlan() = last

        // also swaps in a fresh deferred before the old one is completed, so the next plan call
        // suspends again instead of returning the same outcome.
        fun answer(outcome: PlanOutcome) = next.also { next = CompletableDeferred() }.complete(outcome)
    }

    @Test
    fun repositoryKeepsTheLastPlanAndFallsBackOnItForTheSameQuestion() = runBlocking {
        val dir = Files.createTempDirectory("plans").toFile()
        val up = PlanRepository(MotoApi { AccessConfig(Stands.backendUrl, Stands.KEY) }, dir)
        // Port 1 on the loopback gives a repository that reaches no server; it shares dir with up,
        // so it reads what up saved.
        val down = PlanRepository(MotoApi { AccessConfig("http://127.0.0.1:1", Stands.KEY) }, dir)
        val ask = PlanRequest(caen.pos, lisieux.pos, settings = RiderPrefs().toSettingsDto())
        val fresh = up.plan(ask, "Caen" to "Lisieux") as PlanOutcome.Fresh
        assertEquals("Lisieux", fresh.plan.toLabel)
        // Read back from the disk by another instance.
        assertEquals(fresh.plan, down.lastPlan())
        // Offline for the same request returns the saved plan as Stale, carrying the Offline
        // cause.
        assertEquals(PlanOutcome.Stale(fresh.plan, ApiResult.Offline), down.plan(ask))
        // The reversed trip is another question.
        assertEquals(PlanOutcome.Error(ApiResult.Offline), down.plan(PlanRequest(lisieux.pos, caen.pos, settings = ask.settings)))
        assertEquals(fresh.plan, down.lastPlan())
    }

    @Test
    fun phasesFollowTheRequests() {
        val prefs = SettingsStore(RuntimeEnvironment.getApplication())
        val source = Source()
        // idle lets the view model finish starting, where lastPlan here returns null.
        val vm = PrepareViewModel(source, prefs)
        idle()
        // An origin alone asks nothing; the destination then starts LOADING with both labels, the
        // current settings and no departure.
        vm.setFrom(caen)
        assertEquals(Phase.EMPTY, vm.state.value.phase)
        assertTrue(source.asked.isEmpty())
        vm.setTo(lisieux)
        assertEquals(Phase.LOADING, vm.state.value.phase)
        val (first, labels) = source.asked.single()
        assertEquals("Caen" to "Lisieux", labels)
        assertEquals(prefs.prefs.value.toSettingsDto(), first.settings)
        assertNull(first.departure)
        val shown = plan(first)
        source.answer(PlanOutcome.Fresh(shown))
        idle()
        assertEquals(Phase.READY, vm.state.value.phase)
        assertEquals(shown, vm.state.value.plan)

        // A past departure is refused and asks nothing; a later one asks again, the plan staying shown.
        assertFalse(vm.setDeparture(vm.now().minus(1, ChronoUnit.HOURS)))
        assertNotNull(vm.state.value.departureError)
        assertEquals(1, source.asked.size)
        // The departure travels in the request as the Instant's toString form, compared below.
        val later = vm.now().plus(2, ChronoUnit.HOURS).truncatedTo(ChronoUnit.MINUTES)
        assertTrue(vm.setDeparture(later))
        assertNull(vm.state.value.departureError)
        assertEquals(Phase.UPDATING, vm.state.value.phase)
        assertEquals(later.toString(), source.asked.last().first.departure)

        // Offline: the kept plan, stale; Réessayer asks again; a refused key keeps the plan of the same places.
        source.answer(PlanOutcome.Stale(shown, ApiResult.Offline))
        idle()
        vm.state.value.let {
            assertEquals(Phase.ERROR, it.phase)
            assertTrue(it.stale)
            assertEquals("Pas de connexion au serveur.", it.message)
        }
        // retry sends a third request for the same question.
        vm.retry()
        assertEquals(3, source.asked.size)
        // A refused key still leaves the plan of the same places shown, and not flagged stale.
        source.answer(PlanOutcome.Error(ApiResult.KeyRefused))
        idle()
        vm.state.value.let {
            assertTrue(it.keyRefused)
            assertFalse(it.stale)
            assertEquals(shown, it.plan)
        }

        // Other places that fail: the old plan goes.
        vm.setTo(bayeux)
        // The places differ after setTo(bayeux), so this error clears the plan.
        source.answer(PlanOutcome.Error(ApiResult.Failed("HTTP 500")))
        idle()
        assertNull(vm.state.value.plan)
        assertEquals(Phase.ERROR, vm.state.value.phase)

        // Settings: unchanged ask nothing, changed ask again.
        vm.refreshSettings()
        // refreshSettings with unchanged prefs sent nothing: the count is still four.
        assertEquals(4, source.asked.size)
        // Changing avoidTolls in the store makes the next refreshSettings ask again with the new
        // value.
        prefs.update { it.copy(avoidTolls = false) }
        vm.refreshSettings()
        assertEquals(false, source.asked.last().first.settings?.avoidTolls)
    }

    @Test
    fun theLastPlanComesBackAtStartAndIsAskedAgain() {
        // A saved plan with a future departure comes back at start: places, departure and plan
        // fill the state, and the same question is asked again in UPDATING.
        val later = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.MINUTES)
        val saved = plan(PlanRequest(caen.pos, lisieux.pos, later.toString()))
        val source = Source(saved)
        val vm = PrepareViewModel(source, SettingsStore(RuntimeEnvironment.getApplication()))
        idle()
        vm.state.value.let {
            assertEquals(caen, it.from)
            assertEquals("Lisieux", it.to?.label)
            assertEquals(later, it.departure)
            assertEquals(saved, it.plan)
            assertEquals(Phase.UPDATING, it.phase)
        }
        assertEquals(later.toString(), source.asked.single().first.departure)
    }

    @Test
    fun theDetourPicksTheDriestStormFreeCandidateWithinItsBudget() {
        val a = LatLon(49.0, 0.0)
        // Each route ends at a point shifted by its time percentage, so the routes differ; only
        // the stormy one has a storm and an exposure score.
        fun candidate(id: String, timePct: Double, kmPct: Double, rainKm: Double, storm: Boolean = false, score: Double? = null) =
            PlanCandidateDto(
                id, 3600, 60.0, timePct, kmPct, (rainKm * 2).toInt(), rainKm, storm, ConfidenceLevel.HIGH,
                listOf(a, LatLon(49.0 + timePct / 100, 0.5)), emptyList(), exposureScore = score,
            )
        val direct = candidate("direct", 0.0, 0.0, 10.0)
        val short = candidate("short", 10.0, 30.0, 3.0)
        val long = candidate("long", 30.0, 20.0, 0.0)
        val stormy = candidate("stormy", 5.0, 5.0, 0.5, storm = true, score = 2.0)
        val response = response(direct.route, listOf(direct, short, long, stormy))
        // Only detourPct and detourUnit vary below, through copy of this one state.
        val state = PrepareState(plan = SavedPlan(PlanRequest(a, a), response, Instant.now()))

        // Within 15 % of time the storm-free "short" wins over the less exposed stormy one; the best shift goes with the route.
        state.copy(detourPct = 15).selectedResponse!!.let {
            assertEquals(short.route, it.route)
            assertNull(it.bestShift)
        }
        // With a 40 % time budget, long fits and has no rain, so it is chosen over short.
        assertEquals(long, state.copy(detourPct = 40).selectedCandidate)
        // In km "short" is out of a 15 % budget: the direct route, with its best shift.
        state.copy(detourPct = 15, detourUnit = DetourUnit.KM).selectedResponse!!.let {
            assertEquals(direct.route, it.route)
            assertNotNull(it.bestShift)
        }
    }
}
