/*
 * Tests RideDecider, which picks a DecisionKind and message while riding toward (45, 6). Its
 * inputs are a RainPlanner over fixed weather and a fake router, a shelter index, the rider's
 * position and time, whether the rider is equipped, and the previous decision. The tests cover
 * each decision kind and the detour choice. They also cover the rain timing carried with a
 * decision, pausing at a shelter versus gearing up, waiting and resuming, and when a previous
 * decision is held over a fresh one.
 */
package fr.jalbenor.core.ride

import fr.jalbenor.core.DETOUR
import fr.jalbenor.core.DIRECT
import fr.jalbenor.core.FakeRouter
import fr.jalbenor.core.FixedWeather
import fr.jalbenor.core.T0
import fr.jalbenor.core.band
import fr.jalbenor.core.grid
import fr.jalbenor.core.ll
import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.planner.ConfidenceLevel
import fr.jalbenor.core.planner.RainPlanner
import fr.jalbenor.core.planner.RiderSettings
import fr.jalbenor.core.shelter.Shelter
import fr.jalbenor.core.shelter.ShelterIndex
import fr.jalbenor.core.shelter.ShelterKind
import fr.jalbenor.core.weather.WeatherException
import fr.jalbenor.core.weather.WeatherField
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class RideDeciderTest {
    /**
     * The cafe is 0.08° east of the start on the ride line, which the messages give as 6 km ahead.
     */
    private val cafe = Shelter(ll(45.0, 5.08), ShelterKind.CAFE, "Chez Lulu")

    /** Rain from lon 5.2 eastwards that has passed by 08:07:30. */
    private val passing = { band(5.2, 6.0, until = T0.plusSeconds(1)) }

    /**
     * By default the router only knows the direct line, the only shelter is the cafe, the rider is
     * at the start and not equipped, and there is no previous decision.
     */
    private fun decide(
        w: () -> WeatherField,
        router: FakeRouter = FakeRouter { DIRECT },
        shelters: List<Shelter> = listOf(cafe),
        pos: LatLon = ll(45.0, 5.0),
        equipped: Boolean = false,
        previous: Decision? = null,
        now: Instant = T0,
    ): RideOutcome {
        val decider = RideDecider(RainPlanner(router, FixedWeather(w)), ShelterIndex(shelters), RiderSettings())
        return decider.decide(RideContext(pos, now, equipped, previous), ll(45.0, 6.0))
    }

    private fun kindOf(o: RideOutcome) = o.decision.kind

    @Test fun decidesEachCaseWhileRiding() {
        assertEquals(DecisionKind.DRY, kindOf(decide({ grid { _, _ -> 0f } })))
        assertEquals(DecisionKind.RAIN_LATER, kindOf(decide({ band(5.4, 5.6) })))
        // A zero-width band at lon 5.2 is a short shower, not lasting rain.
        assertEquals(DecisionKind.BRIEF_SHOWER, kindOf(decide({ band(5.2, 5.2) })))
        assertEquals(DecisionKind.PAUSE, kindOf(decide(passing)))
        // The same passing rain with no shelter to wait in gives GEAR_UP instead of PAUSE.
        assertEquals(DecisionKind.GEAR_UP, kindOf(decide(passing, shelters = emptyList())))
        assertEquals(DecisionKind.EQUIPPED, kindOf(decide({ band(5.4, 5.6) }, equipped = true)))
        assertEquals(DecisionKind.DRY_FOR_GOOD, kindOf(decide({ grid { _, _ -> 0f } }, equipped = true)))
        // When the weather fails, the kind is NO_WEATHER and confidence drops to LOW.
        val none = decide({ throw WeatherException("panne") })
        assertEquals(DecisionKind.NO_WEATHER, kindOf(none))
        assertEquals(ConfidenceLevel.LOW, none.confidence)
    }

    @Test fun aNewerWeatherReadThatDriesTheLineRidesDry() {
        var reads = 0
        // The field gives rain on the first read and dry on every later one. The DRY result shows
        // that the decider re-reads the weather and follows the newer read.
        assertEquals(DecisionKind.DRY, kindOf(decide({ if (reads++ == 0) band(5.4, 5.6) else grid { _, _ -> 0f } })))
    }

    @Test fun detourRidesTheBestLineLeftOfTheDirectOne() {
        // FakeRouter() offers DETOUR. The outcome returns the same route instances, and ahead
        // shows no rain start or length on the chosen line, only 85.3 km of riding.
        val o = decide({ band(5.4, 5.6) }, FakeRouter())
        assertEquals("Détour par la gauche (+7 min) pour éviter la pluie", o.decision.message)
        assertEquals(7, o.decision.detourExtraMin)
        assertSame(DETOUR, o.route)
        assertSame(DIRECT, o.direct)
        assertEquals(RainAhead(85.3, null, null, false), o.ahead)
    }

    @Test fun rainTimingAndShowerLengthAreCarried() {
        val later = decide({ band(5.4, 5.6) }).decision
        assertEquals(28, later.rainInMin)
        assertEquals(24, later.rainRidingMin)
        assertEquals("Pluie dans ~30 min sur la route, on surveille", later.message)
        val shower = decide({ band(5.2, 5.2) })
        // The shower starts 12 km and 12 min ahead and lasts 8 min, with no storm.
        assertEquals(RainAhead(12.0, 12, 8, false), shower.ahead)
        assertEquals(ConfidenceLevel.HIGH, shower.confidence)
    }

    @Test fun pausesAtAShelterBeforeTheRainElseGearsUp() {
        val pause = decide(passing).decision
        assertEquals("Pause à l'abri au café Chez Lulu dans 6 km : repars dans ~5 min", pause.message)
        assertEquals(cafe, pause.shelter)
        assertEquals(5, pause.waitMin)
        // A village is no place to wait: the rider gears up there.
        val village = Shelter(cafe.pos, ShelterKind.VILLAGE, "Alixan")
        // A village is a place to gear up, not to wait, so the message names it with a rain length
        // of ~25 min.
        assertEquals("Arrête-toi à Alixan dans 6 km pour t'équiper : pluie sur ~25 min",
            decide(passing, shelters = listOf(village)).decision.message)
        assertEquals("Équipe-toi au prochain village ou à la prochaine station : pluie sur ~25 min",
            decide(passing, shelters = emptyList()).decision.message)
    }

    @Test fun underTheShelterTheRiderWaitsThenResumes() {
        // The pause start is stamped at T0, as it would be once the rider stops.
        val started = decide(passing).decision.copy(pauseStartedAt = T0.toString())
        // At the cafe, with that previous pause, the decision stays PAUSE and keeps its original
        // start time.
        val stay = decide(passing, pos = cafe.pos, previous = started).decision
        assertEquals(DecisionKind.PAUSE, stay.kind)
        assertEquals("Reste à l'abri au café Chez Lulu : repars dans ~10 min", stay.message)
        assertEquals(T0.toString(), stay.pauseStartedAt)
        // Ten minutes later the rain has passed, so the rider gets the DRY resume message.
        val go = decide(passing, pos = cafe.pos, previous = started, now = T0.plusSeconds(600)).decision
        assertEquals(DecisionKind.DRY, go.kind)
        assertEquals(DecisionTexts.resume(), go.message)
    }

    @Test fun previousDecisionHoldsUntilTheScoreDropsOrAStormIsDodged() {
        val shower = { band(5.2, 5.2) } // fresh: BRIEF_SHOWER, score 8
        val gearUp = Decision(DecisionKind.GEAR_UP, "", exposureScore = 9.0)
        // The previous score of 9 is held over a fresh score of 8. With a previous score of 10 the
        // fresh BRIEF_SHOWER wins, so a one-point drop keeps the old decision and a two-point drop
        // replaces it.
        val held = decide(shower, previous = gearUp).decision
        assertEquals(DecisionKind.GEAR_UP, held.kind)
        assertEquals(cafe, held.shelter)
        assertEquals(DecisionKind.BRIEF_SHOWER, kindOf(decide(shower, previous = gearUp.copy(exposureScore = 10.0))))
        // A storm with a detour available overrides the held GEAR_UP, and so does a fully dry
        // field.
        val storm = decide({ band(5.4, 5.6, mm = 30f) }, FakeRouter(), previous = gearUp)
        assertEquals(DecisionKind.DETOUR, kindOf(storm))
        assertEquals(DecisionKind.DRY, kindOf(decide({ grid { _, _ -> 0f } }, previous = gearUp)))
    }
}
