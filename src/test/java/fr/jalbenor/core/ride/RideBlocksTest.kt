/*
 * Tests the ride-time building blocks. StageTracker moves through stages as GPS fixes arrive, and
 * SimulatedPath produces evenly spaced positions. RideLoop paces weather requests and decides
 * whether new stages need a Waze relaunch. Further tests cover the text and models for the bubble
 * and the card, DecisionTexts formatting and ServiceHealth helpers. The RideLoop tests rely on
 * call order: shouldUpdate, then started, then onResponse or onFailure.
 */
package fr.jalbenor.core.ride

import fr.jalbenor.core.T0
import fr.jalbenor.core.api.RideUpdateResponse
import fr.jalbenor.core.geo.Geo
import fr.jalbenor.core.ll
import fr.jalbenor.core.planner.ConfidenceLevel
import fr.jalbenor.core.shelter.Shelter
import fr.jalbenor.core.shelter.ShelterKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RideBlocksTest {
    /**
     * The three points form an L: b is 0.05° east of a, and c is 0.05° north of b, so the path has
     * a corner at b.
     */
    private val a = ll(45.0, 5.0)
    private val b = ll(45.0, 5.05)
    private val c = ll(45.05, 5.05)

    private fun at(s: Long) = T0.plusSeconds(s)

    /**
     * Wraps a decision kind, stages and an optional route into a RideUpdateResponse with HIGH
     * confidence. This stands in for a server answer.
     */
    private fun answer(kind: DecisionKind, stages: List<fr.jalbenor.core.geo.LatLon>, route: List<fr.jalbenor.core.geo.LatLon> = emptyList()) =
        RideUpdateResponse(Decision(kind, ""), stages, ConfidenceLevel.HIGH, true, route = route)

    @Test fun simulatedRideWalksTheStagesToArrival() {
        val tracker = StageTracker(listOf(b, c))
        val events = mutableListOf<StageEvent>(tracker.start())
        // The values 36.0 and 5 give the 50 m step checked below (36 km/h is 10 m/s, times 5 s).
        // Fixes use 5 m accuracy, and only non-null tracker events are collected.
        SimulatedPath.positions(listOf(a, b, c), 36.0, 5).forEach { p -> tracker.onFix(Fix(p, 5f))?.let { events += it } }
        assertEquals(listOf(StageEvent.GoTo(b, 0), StageEvent.GoTo(c, 1), StageEvent.Arrived), events)
        assertNull(tracker.current)
        assertEquals("https://waze.com/ul?ll=45.05000,5.05000&navigate=yes", WazeLink.navigateUri(c))

        // The loop is built with the destination c. Its first shouldUpdate is true even with an
        // empty route, since nothing has been requested yet.
        val loop = RideLoop(c)
        assertTrue(loop.shouldUpdate(T0, a, emptyList()))
        loop.started(T0)
        val first = loop.onResponse(answer(DecisionKind.DRY, listOf(b, c)), wazeTarget = null)
        // The first answer sets only the first flag of the action.
        assertEquals(LoopAction(listOf(b, c), true, false, false, false), first)
        val changed = loop.onResponse(answer(DecisionKind.PAUSE, listOf(b, c), listOf(a, b, c)), wazeTarget = b, riderPos = a)
        // A changed kind (DRY to PAUSE), with Waze already aiming at b and the rider still at a,
        // turns on the second and third flags instead.
        assertEquals(LoopAction(listOf(b, c), false, true, true, false), changed)
    }

    @Test fun rideDisplaysTellTheDecision() {
        val d = Decision(DecisionKind.RAIN_LATER, DecisionTexts.rainLater(28), rainInMin = 28)
        // A rain start 27.6 km ahead shows as 28 in the bubble. In the card, 28 min rounds to "30
        // min" and 24 min to "25 min", in 5-minute steps.
        val ahead = RainAhead(27.6, 28, 24, false)
        assertEquals(BubbleModel("28", "km au sec", Tone.RAIN, "fiable", 1f, false),
            BubbleModels.of(d, ahead, ConfidenceLevel.HIGH, false, BubbleStatus.Running(0, 2)))
        // Bubble distances round to 10 m below 1 km, so 994 m shows as "990 m".
        // DecisionTexts.distance instead rounds to 100 m.
        assertEquals("Étape 1/2 · 990 m", BubbleText.of(BubbleStatus.Running(0, 2, 994.0)))
        assertEquals(CardModel("28 km", "Pluie dans 28 km", "dans 30 min, dure 25 min · confiance fiable",
            "Pluie dans ~30 min sur la route, on surveille", Tone.RAIN, false),
            CardModels.of(d, ahead, ConfidenceLevel.HIGH, canGearUp = true))
    }

    @Test fun stageTrackerIgnoresBlurredFixesAndSkipsPassedStages() {
        // Starting at index 1 skips b, so start() aims at c straight away.
        val t = StageTracker(listOf(b, c, ll(45.1, 5.05)), startIndex = 1)
        assertEquals(StageEvent.GoTo(c, 1), t.start())
        // A fix with 150 m accuracy is ignored, even when it sits on the stage.
        assertNull(t.onFix(Fix(c, 150f)))
        // Past c without reaching it: nearer the next stage than c is.
        assertEquals(StageEvent.GoTo(ll(45.1, 5.05), 2), t.onFix(Fix(ll(45.08, 5.052), 5f)))
        assertEquals(StageEvent.Arrived, t.onFix(Fix(ll(45.1, 5.05), 5f)))
        // Once the tracker has arrived it stays silent on later fixes.
        assertNull(t.onFix(Fix(ll(45.1, 5.05), 5f)))
        // One fix can pass several stages at once.
        val all = StageTracker(listOf(a, ll(45.0, 5.001), c)).apply { start() }
        assertEquals(StageEvent.GoTo(c, 2), all.onFix(Fix(a, 5f)))
    }

    @Test fun simulatedPathKeepsItsStepAcrossJoins() {
        // The duplicate b must not break the 50 m spacing or add a zero-length step.
        val pts = SimulatedPath.positions(listOf(a, b, b, c), 36.0, 5).toList()
        assertEquals(a, pts.first())
        assertEquals(c, pts.last())
        // 50 m between positions along the path, also across the corner at b, the final stop excepted.
        val corner = pts.indexOfFirst { it.lat > 45.0 } - 1
        pts.dropLast(1).zipWithNext().forEachIndexed { i, (p, q) ->
            assertEquals(50.0, if (i == corner) Geo.distanceM(p, b) + Geo.distanceM(b, q) else Geo.distanceM(p, q), 0.1)
        }
        // A single-point path yields just that point.
        assertEquals(listOf(a), SimulatedPath.positions(listOf(a), 36.0, 5).toList())
    }

    @Test fun rideLoopPacesRequestsOffRouteAndAfterFailures() {
        // The route runs due east along lat 45. The off-route point is about 5.5 km north of it,
        // and a lies on it.
        val route = listOf(a, ll(45.0, 6.0))
        val off = ll(45.05, 5.5)
        val loop = RideLoop(c)
        loop.shouldUpdate(T0, a, route); loop.started(T0)
        // On the route, requests come at most every 300 s after the last start.
        assertFalse(loop.shouldUpdate(at(299), a, route))
        assertTrue(loop.shouldUpdate(at(300), a, route))
        // Off the route the gap is 60 s.
        assertFalse(loop.shouldUpdate(at(59), off, route))
        assertTrue(loop.shouldUpdate(at(60), off, route))
        loop.started(at(60))
        // Still off the answered route: the gap doubles, and resets once back on it.
        loop.onResponse(answer(DecisionKind.DRY, emptyList(), route), null, off)
        assertEquals(120L, loop.offRouteGapS)
        // 179 s is one second short of 60 + 120.
        assertFalse(loop.shouldUpdate(at(179), off, route))
        // A check made back on the route resets the gap to 60 s.
        loop.shouldUpdate(at(179), a, route)
        assertEquals(60L, loop.offRouteGapS)
        // After invalidate, the next check is due at once, only 1 s after the last start.
        loop.invalidate()
        assertTrue(loop.shouldUpdate(at(61), a, route))
        loop.started(at(61))

        // A refused key holds requests for 900 s, from 1000 to 1900, and that holds even off the
        // route.
        val refused = loop.onFailure(at(1000), Failure.KEY_REFUSED)
        assertTrue(refused.keyRefused && !refused.offline)
        assertFalse(loop.shouldUpdate(at(1899), off, route))
        assertTrue(loop.shouldUpdate(at(1900), a, route))
        // onFailure with no reason is treated as offline, and the next request may go 60 s later.
        assertTrue(loop.onFailure(at(2000)).offline)
        assertTrue(loop.shouldUpdate(at(2060), a, route))
    }

    @Test fun newStagesAreAppliedOnlyWhenWazeAimsElsewhere() {
        val loop = RideLoop(c)
        val route = listOf(a, b, c)
        fun apply(target: fr.jalbenor.core.geo.LatLon, rider: fr.jalbenor.core.geo.LatLon, r: List<fr.jalbenor.core.geo.LatLon> = route) =
            loop.onResponse(answer(DecisionKind.DRY, listOf(b, c), r), target, rider).relaunchWaze
        assertFalse(apply(b, a)) // already aiming ahead on the new route
        assertTrue(apply(b, c)) // the target is behind the rider
        assertTrue(apply(ll(45.5, 5.5), a)) // the target is off the new route
        assertFalse(apply(b, a, emptyList())) // no route: a remaining stage is the target
        assertTrue(apply(ll(45.5, 5.5), a, emptyList()))

        // The rider is beside b, about 80 m east of it, heading for c, so guidance passes to the
        // next stage. Sitting at a does not trigger this.
        assertTrue(RideLoop.needsHandOver(b, c, ll(45.0, 5.051)))
        assertFalse(RideLoop.needsHandOver(b, c, a))
        // A position beside c gives index 2, past the hint of 1. A hint beyond the list still ends
        // at the last index, 2.
        assertEquals(2, RideLoop.stageIndexFor(listOf(a, b, c), ll(45.05, 5.051), 1))
        assertEquals(2, RideLoop.stageIndexFor(listOf(a, b, c), ll(46.0, 5.0), 5))
        // Going back from b to a along the route counts as 0 m, while a to b counts its length
        // within 5 m.
        assertEquals(0.0, RideLoop.travelledM(b, a, route), 0.0)
        assertEquals(Geo.distanceM(a, b), RideLoop.travelledM(a, b, route), 5.0)
    }

    @Test fun bubbleShowsNoAdviceWithoutFreshWeather() {
        val d = Decision(DecisionKind.DETOUR, "", detourExtraMin = 7)
        val running = BubbleStatus.Running(1, 3)
        assertEquals("GPS", BubbleModels.of(d, null, ConfidenceLevel.HIGH, false, BubbleStatus.GpsLost).big)
        // Stale weather hides the detour advice: the bubble shows "?" and "météo" with an empty
        // gauge, and the last flag is set.
        assertEquals(BubbleModel("?", "météo", Tone.UNKNOWN, null, 0f, true),
            BubbleModels.of(d, null, ConfidenceLevel.HIGH, false, running, stale = true))
        assertEquals("…", BubbleModels.of(null, null, null, false, running).big)
        assertEquals("?", BubbleModels.of(Decision(DecisionKind.NO_WEATHER, ""), null, null, false, running).big)
        // LOW confidence is named "incertaine" and fills the gauge to a third.
        assertEquals(BubbleModel("+7", "min", Tone.RAIN, "incertaine", 0.33f, false),
            BubbleModels.of(d, null, ConfidenceLevel.LOW, false, running))
        val pause = Decision(DecisionKind.PAUSE, "", shelterInM = 6_290.0)
        // A pause shelter 6,290 m away shows as "6 km" with the ACTION tone.
        assertEquals(Triple("6", "km", Tone.ACTION), BubbleModels.of(pause, null, null, false, running).let { Triple(it.big, it.small, it.tone) })
        // Weather is stale only past 900 s; a missing timestamp is always stale.
        assertFalse(BubbleModels.isStale(T0, at(900)))
        assertTrue(BubbleModels.isStale(T0, at(901)) && BubbleModels.isStale(null, T0))
        // On the last of three stages the bubble shows "Arrivée" instead of a stage count, and 996
        // m rounds up to "1 km".
        assertEquals("Arrivée", BubbleText.of(BubbleStatus.Running(2, 3, 996.0)).substringBefore(" ·"))
        assertEquals("Étape 2/3 · 1 km", BubbleText.of(BubbleStatus.Running(1, 3, 996.0)))
        // after(3.0) takes the distance ridden off the rain distance and clamps it at 0. The other
        // fields stay the same.
        assertEquals(RainAhead(0.0, 5, 3, true), RainAhead(2.0, 5, 3, true).after(3.0))
    }

    @Test fun cardsPickChipTitleAndButtonByKind() {
        // A storm 12 km ahead takes over the chip, title and tone, even when the decision is DRY.
        val storm = RainAhead(12.0, 12, 8, true)
        val dry = CardModels.of(Decision(DecisionKind.DRY, "m"), storm, ConfidenceLevel.HIGH, true)
        assertEquals(Triple("ORAGE", "Orage dans 12 km", Tone.STORM), Triple(dry.chip, dry.title, dry.tone))
        val detour = CardModels.of(Decision(DecisionKind.DETOUR, "m", detourExtraMin = 7), null, ConfidenceLevel.MEDIUM, true)
        assertEquals(Triple("+7 min", "Détour", "confiance moyenne"), Triple(detour.chip, detour.title, detour.line))
        val gear = Decision(DecisionKind.GEAR_UP, "m", shelterInM = 400.0)
        // The equipped button shows only when canGearUp is true.
        assertTrue(CardModels.of(gear, null, ConfidenceLevel.HIGH, true).showEquippedButton)
        assertFalse(CardModels.of(gear, null, ConfidenceLevel.HIGH, false).showEquippedButton)
        assertEquals("400 m", CardModels.of(gear, null, ConfidenceLevel.HIGH, false).chip)
        assertEquals("Sec, mais incertain", CardModels.of(Decision(DecisionKind.DRY_FOR_GOOD, "m"), null, ConfidenceLevel.LOW, false).title)
        assertNull(CardModels.of(Decision(DecisionKind.NO_WEATHER, "m"), null, ConfidenceLevel.LOW, false).line)
    }

    @Test fun decisionTextsRoundAndNameThePlace() {
        // Durations round to 5 min with a floor of 1 min (17 becomes 15, 0 becomes 1) and switch
        // to hours from 58 min. Distances round to 100 m with a floor of 100 m, and become km from
        // 950 m.
        assertEquals(listOf("1 min", "15 min", "1 h", "1 h 05", "2 h"), listOf(0, 17, 58, 64, 120).map { DecisionTexts.duration(it) })
        assertEquals(listOf("100 m", "900 m", "1 km", "12 km"), listOf(30.0, 949.0, 950.0, 12_400.0).map { DecisionTexts.distance(it) })
        assertEquals("à l'aire du Lac", DecisionTexts.place(Shelter(c, ShelterKind.REST_AREA, "Aire du Lac")))
        // A blank name falls back to the kind alone.
        assertEquals("au village", DecisionTexts.place(Shelter(c, ShelterKind.VILLAGE, "  ")))
        // Too long with the name: the fixed place alone.
        val long = Shelter(c, ShelterKind.CAFE, "x".repeat(60))
        assertEquals("Reste à l'abri au café : repars dans ~10 min", DecisionTexts.pauseHere(long, 10))
        assertEquals("Détour (+3 min) pour éviter la pluie", DecisionTexts.detour(null, 3))
        // ServiceHealth builds the help address from the trimmed, lowercased maker name, with
        // spaces turned into hyphens.
        assertTrue(ServiceHealth.wasKilled(true, null, false, T0) && !ServiceHealth.wasKilled(false, null, false, T0))
        assertEquals("https://dontkillmyapp.com/xiaomi-redmi", ServiceHealth.manufacturerHelpUrl(" Xiaomi Redmi "))
    }
}
