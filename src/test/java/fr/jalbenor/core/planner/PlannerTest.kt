/*
 * Tests RainPlanner against FakeRouter, which returns DIRECT when there is nothing to avoid and
 * DETOUR otherwise, and against fixed TestKit grids. The cases cover the dry detour within budget,
 * the avoid areas sent to the router, storms outweighing score, later departures, missing or late
 * weather, and the Confidence rules.
 */
package fr.jalbenor.core.planner

import fr.jalbenor.core.DETOUR
import fr.jalbenor.core.DIRECT
import fr.jalbenor.core.FakeRouter
import fr.jalbenor.core.FixedWeather
import fr.jalbenor.core.T0
import fr.jalbenor.core.band
import fr.jalbenor.core.grid
import fr.jalbenor.core.ll
import fr.jalbenor.core.weather.WeatherException
import fr.jalbenor.core.weather.WeatherField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class PlannerTest {
    private val from = ll(45.0, 5.0)
    private val to = ll(45.0, 6.0)

    @Test fun plansAroundTheRainWithinTheDetourBudget() {
        val router = FakeRouter()
        // The 2 mm/h band from lon 5.4 to 5.6 on lat 45 wets only DIRECT; DETOUR passes at lat
        // 45.15 and stays dry.
        val r = RainPlanner(router, FixedWeather { band(5.4, 5.6) }).plan(from, to, T0)
        assertEquals(listOf("direct", "évitement 1"), r.candidates.map { it.label })
        assertTrue(r.reference.exposure.rainKm > 0 && r.best.exposure.isDry)
        assertSame(DETOUR, r.best.route)
        assertSame(r.best, r.optimal)
        // The second request avoids the three wet cells at the rain priority.
        assertEquals(3, router.calls[1].size)
        assertTrue(router.calls[1].all { it.priority == 0.1 && it.ring.any { p -> p.lon in 5.3..5.7 } })
        assertTrue(r.avoidAreas.all { it.second == Severity.RAIN })
        assertTrue(r.departureOptions.isEmpty())
        assertEquals(ConfidenceLevel.HIGH, r.confidence)
        assertTrue(r.weatherAvailable)
    }

    @Test fun dryDirectRouteAsksForNoDetour() {
        val router = FakeRouter()
        val r = RainPlanner(router, FixedWeather { grid { _, _ -> 0f } }).plan(from, to, T0)
        assertEquals(1, router.calls.size)
        assertEquals(listOf("direct"), r.candidates.map { it.label })
        assertTrue(r.best.exposure.isDry && r.departureOptions.isEmpty())
    }

    @Test fun aFieldWithoutGridCellsEndsWithNoDetour() {
        val wet = band(5.4, 5.6)
        // Delegating through an anonymous WeatherField hides the grid type, so no avoid areas are
        // built although the direct route is wet.
        val r = RainPlanner(FakeRouter(), FixedWeather { object : WeatherField by wet {} }).plan(from, to, T0)
        assertEquals(listOf("direct"), r.candidates.map { it.label })
        assertTrue(r.avoidAreas.isEmpty())
    }

    @Test fun bestKeepsToTheDetourBudgetAndOptimalToTheSearchBudget() {
        val s = PlannerSettings(maxDetourPct = 5.0, searchMaxDetourPct = 15.0)
        val r = RainPlanner(FakeRouter(), FixedWeather { band(5.4, 5.6) }, s).plan(from, to, T0)
        assertSame(DIRECT, r.best.route)
        assertSame(DETOUR, r.optimal.route)
        // DETOUR is about 8 % longer than DIRECT, which is over the 5 % budget but within the 15 %
        // search budget, so it is optimal but not best.
        assertEquals(DIRECT.durationS * 1.05, r.maxDurationS, 1e-6)
    }

    @Test fun stormFreeRouteWinsOverALowerScoreWithAStormAndStormsAreAvoidedAlone() {
        // One storm cell on the direct line (score 20), steady rain over the detour (score 57).
        val w = grid(deg = 0.02) { p, _ ->
            when { p.lat > 45.05 -> 2f; p.lat in 44.99..45.01 && p.lon in 5.49..5.51 -> 30f; else -> 0f }
        }
        val router = FakeRouter()
        val r = RainPlanner(router, FixedWeather { w }).plan(from, to, T0)
        assertTrue(r.reference.exposure.stormKm > 0 && r.reference.exposure.score < r.best.exposure.score)
        assertSame(DETOUR, r.best.route)
        // Plan B: one request avoids the storm cells only, with the wider storm buffer.
        val stormOnly = router.calls.single { c -> c.isNotEmpty() && c.all { it.priority == 0.01 } }
        // Each storm area spans more than 0.15° of latitude, far wider than one 0.02° cell.
        assertTrue(stormOnly.all { a -> a.ring.maxOf { it.lat } - a.ring.minOf { it.lat } > 0.15 })
    }

    @Test fun departureOptionsAndStripReplayTheRouteLater() {
        val s = PlannerSettings(departureStripShiftsMin = listOf(-30, 0, 60))
        // The band stops at T0 + 45 min, so the wet stretch shrinks with later departures: 24 km,
        // then 10 km, then dry.
        val w = band(5.4, 5.6, until = T0.plusSeconds(2700))
        val r = RainPlanner(FakeRouter { DIRECT }, FixedWeather { w }, s).plan(from, to, T0)
        assertEquals(listOf(15, 30, 45, 60, 90, 120), r.departureOptions.map { it.shiftMin })
        assertEquals(listOf(24.0, 10.0, 0.0), r.departureOptions.take(3).map { it.exposure.rainKm })
        assertEquals(T0.plusSeconds(900), r.departureOptions[0].departure)
        assertEquals(listOf(-30, 0, 60), r.departureStrip.map { it.shiftMin })
        assertTrue(r.departureStrip[1].exposure.rainKm > 0 && r.departureStrip[2].exposure.isDry)
        assertEquals(DIRECT.durationS, r.departureStrip[2].durationS, 0.0)
    }

    @Test fun noWeatherOrNoTimeLeftGivesTheDirectRouteOnly() {
        val failing = RainPlanner(FakeRouter(), FixedWeather { throw WeatherException("panne") })
        val late = RainPlanner(FakeRouter(), FixedWeather { band(5.4, 5.6) }, PlannerSettings(deadlineS = 0))
        for (p in listOf(failing, late)) {
            // A throwing provider and a zero deadline end alike: no field, weather missing, direct
            // route as reference and best, and LOW confidence.
            val trip = p.planWithWeather(from, to, T0)
            val r = trip.result
            assertNull(trip.field)
            assertTrue(!r.weatherAvailable && r.best.exposure.weatherMissing)
            assertEquals(listOf("direct"), r.candidates.map { it.label })
            assertSame(r.reference, r.best)
            assertEquals(ConfidenceLevel.LOW, r.confidence)
        }
    }

    @Test fun failedRefetchExcludesACandidateTheLastFieldLeavesUncovered() {
        // No data north of lat 45.05, where the detour runs.
        val w = grid { p, _ -> if (p.lat > 45.05) Float.NaN else if (p.lat == 45.0 && p.lon in 5.39..5.61) 2f else 0f }
        var calls = 0
        // Only the first fetch succeeds; the refetch for the detour throws, so the detour keeps
        // missing weather and DIRECT wins.
        val flaky = RainPlanner(FakeRouter(), FixedWeather { if (calls++ == 0) w else throw WeatherException("panne") })
        val r = flaky.plan(from, to, T0)
        assertTrue(r.candidates[1].exposure.weatherMissing)
        assertSame(DIRECT, r.best.route)
        // With the fetch working, unknown stretches alone do not exclude it.
        assertSame(DETOUR, RainPlanner(FakeRouter(), FixedWeather { w }).plan(from, to, T0).best.route)
    }

    @Test fun confidenceFollowsLeadTimeStormsAndUnknownStretches() {
        fun of(minutes: Long, storm: Boolean = false) = Confidence.of(T0, T0.plusSeconds(minutes * 60), storm)
        // Below 360 min gives HIGH, 360 to 720 gives MEDIUM and beyond that gives LOW. A storm
        // gives MEDIUM at 10 min, and an unknown share of 1.0 lowers MEDIUM to LOW.
        assertEquals(ConfidenceLevel.HIGH, of(359))
        assertEquals(ConfidenceLevel.MEDIUM, of(360))
        assertEquals(ConfidenceLevel.MEDIUM, of(720))
        assertEquals(ConfidenceLevel.LOW, of(721))
        assertEquals(ConfidenceLevel.MEDIUM, of(10, storm = true))
        assertEquals(ConfidenceLevel.LOW, of(800, storm = true))
        assertEquals(ConfidenceLevel.HIGH, Confidence.withUnknown(ConfidenceLevel.HIGH, 0.0))
        assertEquals(ConfidenceLevel.LOW, Confidence.withUnknown(ConfidenceLevel.MEDIUM, 1.0))
    }
}
