/*
 * Tests the trip report that TripReporter builds for an eastward ride from (45, 5) to (45, 6).
 * Each test goes through the same chain: a RainPlanner over a fake router and fixed weather, then
 * TripPreparer.prepare, then TripReporter.report. The reporter's clock is pinned to T0, so which
 * departure-strip slots count as already past is deterministic. The tests cover the verdict, the
 * rain profile, events, checkpoints, forecast info and the strip for a direct ride, a detour,
 * storms, wide rain, old or short forecasts, and a ride with no weather at all.
 */
package fr.jalbenor.core.report

import fr.jalbenor.core.DIRECT
import fr.jalbenor.core.FakeRouter
import fr.jalbenor.core.FixedWeather
import fr.jalbenor.core.T0
import fr.jalbenor.core.band
import fr.jalbenor.core.grid
import fr.jalbenor.core.ll
import fr.jalbenor.core.planner.ConfidenceLevel
import fr.jalbenor.core.planner.PlannerSettings
import fr.jalbenor.core.planner.RainPlanner
import fr.jalbenor.core.planner.RiderSettings
import fr.jalbenor.core.planner.Severity
import fr.jalbenor.core.planner.TripPreparer
import fr.jalbenor.core.shelter.Shelter
import fr.jalbenor.core.shelter.ShelterIndex
import fr.jalbenor.core.shelter.ShelterKind
import fr.jalbenor.core.weather.WeatherException
import fr.jalbenor.core.weather.WeatherField
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TripReporterTest {
    /**
     * The blank-named village at lon 5.001 is nearer the start than Alixan, which is 0.01° north.
     * The cafe is not a village. The km-0 checkpoint is still named Alixan, so both of the nearer
     * shelters are passed over when a checkpoint is named.
     */
    private val places = ShelterPlaceNamer(ShelterIndex(listOf(
        Shelter(ll(45.0, 5.36), ShelterKind.VILLAGE, "Crest"),
        Shelter(ll(45.0, 5.02), ShelterKind.CAFE, "Le Bar"),
        Shelter(ll(45.0, 5.001), ShelterKind.VILLAGE, " "),
        Shelter(ll(45.01, 5.0), ShelterKind.VILLAGE, "Alixan"),
    )))

    /**
     * The default router always answers DIRECT, so no detour exists unless a test passes a router
     * that offers one. forCandidate only changes how the verdict story ends (see the last
     * assertion of the first test).
     */
    private fun report(
        w: () -> WeatherField,
        router: FakeRouter = FakeRouter { DIRECT },
        at: Instant = T0,
        forCandidate: Boolean = false,
    ): TripReport {
        // With departure at T0 and the clock at T0, the -30 min strip slot lies in the past and is
        // dropped. Only the 0 and +60 slots remain.
        val planner = RainPlanner(router, FixedWeather(w), PlannerSettings(departureStripShiftsMin = listOf(-30, 0, 60)))
        val prep = TripPreparer(planner).prepare(ll(45.0, 5.0), ll(45.0, 6.0), at, RiderSettings())
        return TripReporter(planner, places, clock = { T0 }).report(prep, forCandidate)
    }

    /**
     * A rain band between lon 5.4 and 5.6 crosses the direct line with no way round it, so the
     * expected verdict is CAUTION.
     */
    @Test fun reportsVerdictProfileEventsCheckpointsForecastAndStrip() {
        val r = report({ band(5.4, 5.6) })
        assertEquals(VerdictLevel.CAUTION, r.verdict.level)
        assertEquals("Pluie probable sur 31 % du trajet", r.verdict.reason)
        // When no candidate is given, the story names the +15 % detour limit that was searched
        // within.
        assertTrue(r.verdict.story.endsWith("sur le trajet direct, pas de détour possible dans la limite de +15 %."))
        assertEquals(79, r.directDurationMin)
        assertEquals(24, r.profile!!.direct.rainMin)
        assertEquals(listOf(EventType.RAIN_START, EventType.RAIN_PEAK, EventType.RAIN_END), r.events.map { it.type })
        assertEquals("Début de pluie vers Crest, 10:27", r.events[0].label)
        assertEquals("Pluie la plus forte (2,0 mm/h) vers Crest, 10:27", r.events[1].label)
        // Checkpoints every 30 min and at the finish, named by the first named village around.
        assertEquals(listOf(0.0, 30.5, 60.5, 78.6), r.checkpoints.map { it.km })
        assertEquals(listOf("Alixan", "Crest", null, null), r.checkpoints.map { it.name })
        assertEquals(Severity.RAIN, r.checkpoints[1].severity)
        assertEquals(2.0, r.checkpoints[1].rainMmH!!, 0.0)
        assertEquals(ForecastInfo("Météo-France AROME", "2024-06-01T07:00:00Z", 60, "Prévision à moins de 6 h d'échéance"), r.forecast)
        // The strip drops the departure already past.
        assertEquals(listOf(0, 60), r.departureStrip.map { it.shiftMin })
        // The shift-0 entry repeats the direct figures: 24 rain minutes, first checkpoint at 30.5
        // km, 79 min duration, CAUTION.
        assertEquals(StripEntry(0, T0.toString(), 24.0, 0.0, 30.5, 79, VerdictLevel.CAUTION), r.departureStrip[0])
        assertTrue(report({ band(5.4, 5.6) }, forCandidate = true).verdict.story.endsWith(", pas de détour possible."))
    }

    /**
     * FakeRouter() built without a lambda offers a detour to the north. It removes all 24 rain
     * minutes for 7 extra minutes, so the verdict rises to GOOD.
     */
    @Test fun detourTellsItsSideAndTheMinutesSaved() {
        val r = report({ band(5.4, 5.6) }, FakeRouter())
        assertEquals(VerdictLevel.GOOD, r.verdict.level)
        assertEquals("Pas de pluie prévue à l'heure de ton passage, au lieu de 31 % en direct", r.verdict.reason)
        assertTrue(r.verdict.story.endsWith("sur le trajet direct, évitée par le nord, pour +7 min."))
        assertEquals(24, r.profile!!.savedMin)
        assertEquals(0, r.profile!!.proposed.rainMin)
        assertEquals(0.0, r.bestRouteRainSharePct!!, 0.0)
    }

    @Test fun stormsWideRainAndOldForecastsSetTheLevel() {
        // 30 mm/h in the band counts as a storm: it gives an AVOID level, a STORM event and lower
        // confidence at the checkpoint near Crest.
        val storm = report({ band(5.4, 5.6, mm = 30f) })
        assertEquals(VerdictLevel.AVOID, storm.verdict.level)
        assertEquals("Orage prévu vers Crest à 10:27", storm.verdict.reason)
        assertTrue(EventType.STORM in storm.events.map { it.type })
        assertEquals(ConfidenceLevel.MEDIUM, storm.checkpoints[1].confidence) // a storm lowers it
        assertTrue(storm.forecast.confidenceReason.endsWith(", orage difficile à localiser"))

        // A band from lon 5.1 to 5.9 that ends 45 min after T0 covers 81 % of the direct ride,
        // which is enough for AVOID.
        val wide = report({ band(5.1, 5.9, until = T0.plusSeconds(2700)) })
        assertEquals(VerdictLevel.AVOID, wide.verdict.level)
        assertEquals("Pluie probable sur 81 % du trajet : mieux vaut partir 90 min plus tard", wide.verdict.reason)

        // A dry field issued 13 h before T0 still yields CAUTION, because its age alone makes the
        // forecast uncertain.
        val old = report({ grid(issuedAt = T0.minusSeconds(13 * 3600)) { _, _ -> 0f } })
        assertEquals(VerdictLevel.CAUTION, old.verdict.level)
        assertTrue(old.verdict.reason.startsWith("Prévision incertaine à cette échéance. Aucune pluie"))

        // A strip departure with most of its route beyond the forecast has no level.
        val short = report({ grid { _, t -> if (t >= T0.plusSeconds(3600)) Float.NaN else 0f } })
        assertEquals(listOf(VerdictLevel.GOOD, VerdictLevel.UNKNOWN), short.departureStrip.map { it.level })
    }

    @Test fun withoutWeatherOnlyTheSunRemains() {
        // Every weather read throws, so only sun and night events can remain. The labels show
        // local time, one hour after the UTC instants passed in.
        fun noWeather(at: String) = report({ throw WeatherException("panne") }, at = Instant.parse(at))
        val r = noWeather("2024-01-10T05:00:00Z")
        assertEquals(VerdictLevel.UNKNOWN, r.verdict.level)
        assertNull(r.profile)
        assertEquals("indisponible", r.forecast.source)
        assertTrue(r.departureStrip.isEmpty() && r.checkpoints.all { it.severity == null })
        assertEquals(listOf("Départ de nuit, 06:00"), r.events.map { it.label })
        // Leaving at 15:30Z in January, night falls mid-ride at km 46.
        assertEquals(listOf("Nuit tombée au km 46, 17:15"), noWeather("2024-01-10T15:30:00Z").events.map { it.label })
        // Riding east at sunrise on the equinox.
        val sun = noWeather("2024-03-20T05:50:00Z").events.single()
        assertEquals(EventType.LOW_SUN, sun.type)
        assertEquals("Soleil bas de face vers Alixan, 06:50", sun.label)
        // A midday June departure raises neither night nor low-sun events.
        assertTrue(noWeather("2024-06-01T10:00:00Z").events.isEmpty())
    }
}
