/*
 * Tests the weather layer. GridWeatherField reads the nearest cell and time step and returns null
 * outside the grid, its time range or its data. issuedAtFor gives the run time of the nowcast span
 * covering an instant. FallbackWeatherProvider moves to a second provider with its own spacing
 * when the first throws, and mergeNowcasts combines nowcast spans from several sources.
 */
package fr.jalbenor.core.weather

import fr.jalbenor.core.T0
import fr.jalbenor.core.geo.BoundingBox
import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.ll
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class WeatherTest {
    private fun at(min: Long): Instant = T0.plusSeconds(min * 60)

    /** 2×2 cells of 0.1° from (45, 5), four 15-min steps from T0; cell 3 storms at step 1. */
    private fun field(nowcasts: List<NowcastSpan> = emptyList()) = GridWeatherField(
        45.0, 5.0, 0.1, 0.1, 2, 2, T0, 900,
        arrayOf(floatArrayOf(0f, 1f, 2f, 3f), floatArrayOf(5f, 5f, 5f), floatArrayOf(Float.NaN, 0f, 0f, 0f), floatArrayOf(0f, 9f, 0f, 0f)),
        arrayOf(IntArray(4), IntArray(3), IntArray(4), intArrayOf(0, 95, 0, 0)),
        issuedAt = at(-60), nowcasts = nowcasts,
    )

    /**
     * The test provider records the spacing and corridor of each call. The overload without a
     * corridor fails the test, so the fallback must call the corridor overload.
     */
    private class Provider(val result: () -> WeatherField) : WeatherProvider {
        val spacings = mutableListOf<Double>()
        var corridor: List<LatLon>? = null
        override fun fetch(area: BoundingBox, from: Instant, to: Instant, spacingM: Double) = fail() as Nothing
        override fun fetch(area: BoundingBox, from: Instant, to: Instant, spacingM: Double, corridor: List<LatLon>?): WeatherField {
            spacings += spacingM; this.corridor = corridor
            return result()
        }
    }

    @Test fun fallsBackToASecondFieldAndSamplesIt() {
        val grid = field()
        val seen = mutableListOf<RuntimeException>()
        val primary = Provider { throw NotCoveredException("hors zone") }
        val secondary = Provider { grid }
        // Each provider gets its own spacing, 1 km and 10 km, rather than the caller's 5.0. The
        // callback is told about the primary's failure once.
        val fb = FallbackWeatherProvider(primary, 1_000.0, secondary, 10_000.0) { seen += it }
        val box = BoundingBox(45.0, 5.0, 45.1, 5.1)
        val f = fb.fetch(box, T0, at(60), 5.0, listOf(ll(45.0, 5.0)))
        assertSame(grid, f)
        assertEquals(listOf(1_000.0), primary.spacings)
        assertEquals(listOf(10_000.0), secondary.spacings)
        assertEquals(listOf(ll(45.0, 5.0)), secondary.corridor)
        assertTrue(seen.single() is NotCoveredException)
        // 15 min is step 1. Cell 0 reads 1 mm/h with no storm, and cell 3 at (45.1, 5.1) reads 9
        // mm/h with a storm.
        assertEquals(WeatherSample(1.0, false), f.sample(ll(45.0, 5.0), at(15)))
        assertEquals(WeatherSample(9.0, true), f.sample(ll(45.1, 5.1), at(15)))
        // The field's bounds run from its first to its last cell centre, which here match the
        // requested box.
        assertEquals(box, f.bounds)
    }

    @Test fun failureOfTheSecondProviderPropagates() {
        val fb = FallbackWeatherProvider(Provider { throw WeatherException("panne") }, 1.0,
            Provider { throw WeatherException("panne aussi") }, 1.0)
        try { fb.fetch(BoundingBox(0.0, 0.0, 1.0, 1.0), T0, T0, 1.0); fail() } catch (e: WeatherException) {
            assertEquals("panne aussi", e.message)
        }
    }

    @Test fun samplesTheNearestCellAndStepOrNothing() {
        val f = field()
        // Up to half a cell and half a step away still reads the nearest one.
        assertEquals(3.0, f.sample(ll(44.951, 4.951), at(52))!!.rainMmPerHour, 0.0)
        // 37 min rounds to the 30-min step, which has the value 2.
        assertEquals(2.0, f.sample(ll(45.0, 5.0), at(37))!!.rainMmPerHour, 0.0)
        // 0.06° south of the first centre is more than half a cell away.
        assertNull(f.sample(ll(44.94, 5.0), T0)) // off the grid
        assertNull(f.sample(ll(45.0, 5.0), at(-8))) // before the first step
        assertNull(f.sample(ll(45.0, 5.1), at(45))) // beyond this cell's shorter series
        assertNull(f.sample(ll(45.1, 5.0), T0)) // NaN: no data
    }

    @Test fun issuedAtForFollowsTheNowcastRunThatCoversTheStep() {
        // The first span runs to 60 min with a run at -10 min, and the second runs to 120 min with
        // a run at 0, from the PIAF source.
        val f = field(listOf(NowcastSpan(at(60), at(-10)), NowcastSpan(at(120), at(0), PIAF_SOURCE)))
        // For an end of 60 min, the switch between spans falls between 52 and 53 min.
        assertEquals(at(-10), f.issuedAtFor(at(52)))
        assertEquals(at(0), f.issuedAtFor(at(53)))
        assertEquals(at(-60), f.issuedAtFor(at(180))) // past the nowcasts: the field's run
        // A field that only gives nowcastUntil/nowcastIssuedAt still has one span.
        val bare = object : WeatherField {
            override val nowcastUntil = at(60)
            override val nowcastIssuedAt = at(-5)
            override val bounds = BoundingBox(0.0, 0.0, 1.0, 1.0)
            override fun sample(p: LatLon, t: Instant): WeatherSample? = null
        }
        // The field without a grid gets one span from nowcastUntil and nowcastIssuedAt. Past that
        // span it has no run time and returns null.
        assertEquals(at(-5), bare.issuedAtFor(at(52)))
        assertNull(bare.issuedAtFor(at(53)))
    }

    @Test fun mergeKeepsTheOldestRunPerSlotAndStopsWhereASourceEnds() {
        // AROME spans end at 15, 30 and 60 min; PIAF spans end at 30 and 45 min.
        val arome = listOf(NowcastSpan(at(15), at(-20)), NowcastSpan(at(30), at(-20)), NowcastSpan(at(60), at(0)))
        val piaf = listOf(NowcastSpan(at(30), at(-10), PIAF_SOURCE), NowcastSpan(at(45), at(-30), PIAF_SOURCE))
        // Up to 30 min, AROME's -20 run is older than PIAF's -10, so it is kept and its 15- and
        // 30-min spans join. From 30 to 45 min, PIAF's -30 run is older than AROME's 0. The merge
        // stops at 45 min, where PIAF ends.
        assertEquals(
            listOf(NowcastSpan(at(30), at(-20)), NowcastSpan(at(45), at(-30), PIAF_SOURCE)),
            mergeNowcasts(listOf(arome, piaf)),
        )
        // A source with no spans leaves no slot that every source covers, so the merge is empty.
        assertTrue(mergeNowcasts(listOf(arome, emptyList())).isEmpty())
    }
}
