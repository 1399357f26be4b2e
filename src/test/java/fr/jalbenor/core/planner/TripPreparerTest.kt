/*
 * Tests TripPreparer.prepare over RainPlanner: it returns Waze stages along the chosen route, the
 * weather field it used, and an optional later departure. WazeStages.place is also tested on its
 * own.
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
import fr.jalbenor.core.geo.Geo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TripPreparerTest {
    private val from = ll(45.0, 5.0)
    private val to = ll(45.0, 6.0)

    private fun prepare(router: FakeRouter, w: fr.jalbenor.core.weather.WeatherField) =
        TripPreparer(RainPlanner(router, FixedWeather { w })).prepare(from, to, T0, RiderSettings())

    @Test fun preparesWazeStagesAlongTheDetourAndTheField() {
        val w = band(5.4, 5.6)
        val prep = prepare(FakeRouter(), w)
        // Stages follow DETOUR where it leaves DIRECT; all but the last lie north of lat 45, and
        // the last is the destination.
        assertEquals(WazeStages.place(DETOUR, DIRECT), prep.stages)
        assertTrue(prep.stages.dropLast(1).all { it.lat > 45.0 })
        assertEquals(to, prep.stages.last())
        assertNull(prep.bestShift) // the detour is dry
        assertTrue(prep.field === w)
    }

    @Test fun suggestsTheFirstDryLaterDeparture() {
        val prep = prepare(FakeRouter { DIRECT }, band(5.4, 5.6, until = T0.plusSeconds(2700)))
        assertEquals(listOf(to), prep.stages)
        // The band ends at T0 + 45 min, and the 45-minute shift is the first dry departure.
        assertEquals(45, prep.bestShift?.shiftMin)
    }

    @Test fun withoutADryDepartureOnlyAHalvedScoreIsSuggested() {
        // A wide shower that ends at 08:45 and a narrow one that lasts.
        val w = grid { p, t -> if (p.lat == 45.0 && ((p.lon in 5.19..5.81 && t < T0.plusSeconds(2700)) || p.lon in 5.49..5.51)) 2f else 0f }
        val shift = prepare(FakeRouter { DIRECT }, w).bestShift
        assertNotNull(shift)
        assertEquals(60, shift!!.shiftMin) // 8 km against 55: the smallest shift of the best score
        assertNull(prepare(FakeRouter { DIRECT }, band(5.4, 5.6)).bestShift) // never better
    }

    @Test fun wazeStagesMarkOnlyWhereTheRoutesPart() {
        assertEquals(listOf(to), WazeStages.place(DIRECT, DIRECT))
        val stages = WazeStages.place(DETOUR, DIRECT)
        assertEquals(8, stages.size)
        // A long divergent run gets a stage every 15 km.
        stages.zipWithNext().take(2).forEach { (a, b) -> assertEquals(15_000.0, Geo.distanceM(a, b), 100.0) }
    }
}
