package fr.jalbenor.core.ride

import fr.jalbenor.core.geo.Geo
import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.planner.Candidate
import fr.jalbenor.core.planner.Confidence
import fr.jalbenor.core.planner.ConfidenceLevel
import fr.jalbenor.core.planner.PlanResult
import fr.jalbenor.core.planner.RainPlanner
import fr.jalbenor.core.planner.RiderSettings
import fr.jalbenor.core.planner.Severity
import fr.jalbenor.core.routing.Route
import fr.jalbenor.core.routing.RoutePoint
import fr.jalbenor.core.shelter.Shelter
import fr.jalbenor.core.shelter.ShelterIndex
import fr.jalbenor.core.shelter.ShelterKind
import fr.jalbenor.core.weather.WeatherField
import java.time.Duration
import java.time.Instant
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Decides, while riding, what to do about the rain ahead. Once
 * [RainPlanner.planWithWeather] has produced both the direct line and the best
 * line, every option is timed against the rain along the direct line:
 *
 *  1. dry ahead → DRY
 *  2. the best line dodges a storm the direct line crosses → DETOUR
 *  3. the best line is dry, or wet for at most half as long and under 10 min → DETOUR
 *  4. otherwise: rain more than 15 min away → RAIN_LATER; under 10 min wet →
 *     BRIEF_SHOWER; else PAUSE at a shelter reached before the rain where
 *     waiting clears the line, or GEAR_UP
 *
 * Stateless: the same inputs decide the same way.
 */
class RideDecider(
    private val planner: RainPlanner,
    private val shelters: ShelterIndex,
    private val settings: RiderSettings,
) {
    /** Time margin used when checking a line after a wait, capped at [PAUSE_MARGIN_S]. */
    private val pauseMarginS = min(PAUSE_MARGIN_S, planner.settings.timeMarginS)

    fun decide(ctx: RideContext, destination: LatLon): RideOutcome {
        // Re-planned with the rider's current equipment.
        val trip = planner.planWithWeather(
            ctx.position,
            destination,
            ctx.now,
            settings.road,
            ctx.equipped,
        )
        val result = trip.result
        val field = trip.field
        // Without a field no line can be timed, so both the chosen and the direct route are the
        // planner's reference.
        if (!result.weatherAvailable || field == null) {
            return RideOutcome(
                Decision(DecisionKind.NO_WEATHER, DecisionTexts.noWeather()),
                result.reference.route,
                result.reference.route,
                result.confidence,
            )
        }

        val evaluation = Evaluation(ctx, result, field)
        // Armoured up, the question is no longer "do I dodge the storm?" but "am I
        // dry / how long do I stay wet?".
        if (ctx.equipped) return evaluation.equipped()
        // Hysteresis keeps a standing decision while it still holds, so a
        // forecast refresh does not flip the advice back and forth.
        return evaluation.outcome(withHysteresis(evaluation.fresh(), ctx.previous, evaluation))
    }

    /**
     * Keeps [previous] (re-read against the current weather) when the fresh
     * decision is not more urgent and its score has not dropped by [SCORE_DROP],
     * when it is the same kind, or when the rider is at the previous pause's
     * shelter. A storm-dodging detour always wins.
     */
    private fun withHysteresis(fresh: Decision, previous: Decision?, evaluation: Evaluation): Decision {
        // Hysteresis only compares kinds on the urgency list. A previous NO_WEATHER, EQUIPPED or
        // DRY_FOR_GOOD decision is never held, and the fresh one wins.
        if (previous != null && previous.kind in URGENCY && fresh.kind in URGENCY &&
            (fresh.kind != DecisionKind.DETOUR || !evaluation.avoidsStorm)
        ) {
            // Being at the paused shelter is checked before the kind match. A rider who has
            // stopped keeps the pause even if the fresh decision is a different kind.
            val held = when {
                previous.kind == DecisionKind.PAUSE && evaluation.isAt(previous.shelter) ->
                    evaluation.refresh(previous)
                previous.kind == fresh.kind -> evaluation.refresh(previous)
                // Lower index means more urgent. A fresh decision that is less urgent, or equally
                // urgent, yields to the standing one unless its score fell by at least 20%. For
                // example, a previous score of 10 is replaced only when the fresh score is 8 or
                // less.
                URGENCY.indexOf(fresh.kind) >= URGENCY.indexOf(previous.kind) &&
                    !(fresh.exposureScore <= previous.exposureScore * (1 - SCORE_DROP)) ->
                    evaluation.refresh(previous)
                else -> null
            }
            // A refresh that returns null means the previous kind no longer applies. The code
            // falls through to the fresh decision instead of keeping a stale one.
            if (held != null) return held
        }
        return fresh
    }

    /**
     * Among [items] within [SAME_PLACE_M] of the one farthest along the line,
     * the lowest shelter-kind rank, then the farthest along.
     */
    private fun <T> closestToRain(items: List<T>, stop: (T) -> Stop): T? {
        // An empty list yields null. Otherwise the window reaches back 500 m from the farthest
        // stop.
        val farthest = items.maxOfOrNull { stop(it).point.distFromStartM } ?: return null
        return items.filter { stop(it).point.distFromStartM >= farthest - SAME_PLACE_M }
            .sortedWith(compareBy<T> { stop(it).shelter.kind.rank }.thenByDescending { stop(it).point.distFromStartM })
            .first()
    }

    /**
     * Routes within 50 m and 30 s of each other count as the same line, so a near-copy of the
     * direct line is never offered as a detour.
     */
    private fun sameRoute(a: Route, b: Route): Boolean =
        abs(a.distanceM - b.distanceM) < 50.0 && abs(a.durationS - b.durationS) < 30.0

    /**
     * Which side of [direct] the [detour] swings out to, judged at the detour
     * point farthest from the direct line; null when it never gets
     * [SIDE_MIN_OFFSET_M] away.
     */
    private fun sideOf(direct: Route, detour: Route): Side? {
        val line = direct.resample(SIDE_STEP_M)
        // The detour sample farthest from any direct-line sample, measured by its nearest direct
        // sample.
        val far = detour.resample(SIDE_STEP_M).maxBy { pt -> line.minOf { Geo.distanceM(it.pos, pt.pos) } }
        val index = line.indices.minBy { Geo.distanceM(line[it].pos, far.pos) }
        if (Geo.distanceM(line[index].pos, far.pos) < SIDE_MIN_OFFSET_M) return null
        // Neighbours are clamped at the ends, so the direction at the first or last sample uses a
        // one-sided segment.
        val a = line[max(index - 1, 0)].pos
        val b = line[min(index + 1, line.lastIndex)].pos
        // Scaling longitude by cos(lat) makes east and north comparable, so the cross-product sign
        // gives the side.
        val cosLat = cos(Math.toRadians(line[index].pos.lat))
        val dirLon = (b.lon - a.lon) * cosLat
        val dirLat = b.lat - a.lat
        val offLon = (far.pos.lon - line[index].pos.lon) * cosLat
        // Sign of the cross product of the line's direction and the offset.
        return if (dirLon * (far.pos.lat - line[index].pos.lat) - dirLat * offLon > 0.0) Side.LEFT else Side.RIGHT
    }

    private inner class Evaluation(
        val ctx: RideContext,
        val plan: PlanResult,
        val field: WeatherField,
    ) {
        val direct = plan.reference
        val best = plan.best

        // The direct line sampled once at the planner's step, with a severity
        // per sample; every menu item works off it.
        val directLine =
            timeline(direct.route)

        /** The avoid line is there because of a storm the direct line crosses. */
        val avoidsStorm = direct.exposure.stormKm > 0.0 &&
            best.exposure.stormKm == 0.0 && !sameRoute(best.route, direct.route)
        /** The best line, when it differs from the direct one and avoids a storm or scores better. */
        val detourTo: Candidate? = if (
            !sameRoute(best.route, direct.route) &&
            (avoidsStorm || best.exposure.score < direct.exposure.score)
        ) best else null

        /** The shelter of a pause the rider has started and is still at; not offered again. */
        private val pausedAt = ctx.previous
            ?.takeIf { it.pauseStartedAt != null && isAt(it.shelter) }
            ?.shelter

        private val rainInMin: Int?
            get() = directLine.rainInS?.let { (it / 60.0).roundToInt() }

        /**
         * Rounded, and at least 1 minute, so a short shower is never announced as zero.
         */
        private val rainRidingMin: Int
            get() = directLine.wetMin.roundToInt().coerceAtLeast(1)

        fun outcome(decision: Decision): RideOutcome {
            // A detour rides the best line; every other decision rides the direct one.
            val alternative = (if (decision.kind == DecisionKind.DETOUR) detourTo else null) ?: direct
            // Reuses the direct timeline already built rather than resampling the same route.
            val line =
                if (alternative === direct) directLine else timeline(alternative.route)
            return RideOutcome(
                decision,
                alternative.route,
                direct.route,
                confidenceOf(alternative),
                line.ahead(),
            )
        }

        // -- equipped: am I dry, and for how long? ----------------------------

        /**
         * Geared up, what matters is how long the rain still bites on the
         * [best] line, or that it is dry.
         */
        fun equipped(): RideOutcome {
            val line = timeline(best.route)
            val confidence = confidenceOf(best)

            val decision = if (best.exposure.isDry) {
                Decision(DecisionKind.DRY_FOR_GOOD, DecisionTexts.dryForGood(confidence))
            } else {
                Decision(
                    DecisionKind.EQUIPPED,
                    DecisionTexts.equipped(line.wetMin.roundToInt().coerceAtLeast(1)),
                    rainInMin = line.rainInS?.let { (it / 60.0).roundToInt() },
                    rainRidingMin = line.wetMin.roundToInt().coerceAtLeast(1),
                    exposureScore = best.exposure.score,
                )
            }
            // The geared-up rider always rides the best line, whichever kind was decided.
            return RideOutcome(decision, best.route, direct.route, confidence, line.ahead())
        }

        fun fresh(): Decision {
            if (direct.exposure.isDry) return dry()

            // A storm the direct line crosses and the best line avoids is always dodged.
            if (avoidsStorm) return detour()!!

            // Otherwise the detour has to be dry, or wet for at most half as
            // long as the direct line and under 10 min.
            detourTo?.let { alt ->
                val wetMin = timeline(alt.route).wetMin
                // Both limits must hold for a wet detour. For example, 14 wet minutes direct
                // against 6 on the detour passes, because 6 ≤ 7 and 6 < 10. Against 8 direct
                // minutes, 6 fails, because 6 > 4.
                if (alt.exposure.isDry || wetMin <= directLine.wetMin * 0.5 && wetMin < BRIEF_SHOWER_MIN) {
                    return detour()!!
                }
            }

            // The direct exposure comes from the plan's first weather read and the line from its
            // last one: when the newer read no longer wets the line, the ride is dry.
            val rainInS = directLine.rainInS ?: return dry()

            // Far rain: decided when it is actually near.
            if (rainInS > RAIN_LATER_MIN * 60.0) return rainLater()

            // Minor rain: 10 minutes of showers isn't worth reshuffling a ride.
            if (directLine.wetMin < BRIEF_SHOWER_MIN) return briefShower()

            return pause(null) ?: gearUp(keep = null)
        }

        /**
         * Re-reads [previous] against the current weather. Null when its kind
         * no longer applies, so the rider gets the fresh decision instead.
         */
        fun refresh(previous: Decision): Decision? {
            val dry = direct.exposure.isDry
            return when (previous.kind) {
                DecisionKind.DRY ->
                    if (dry) dry() else null

                // A held detour is rebuilt from the current best line. It becomes null, and so
                // yields to fresh, once that line no longer qualifies as a detour.
                DecisionKind.DETOUR -> detour()

                DecisionKind.RAIN_LATER -> {
                    // directLine.rainInS is non-null once the line is not dry, so the assertion is
                    // only reached on a wet line.
                    if (dry || directLine.rainInS!! <= RAIN_LATER_MIN * 60.0) null else rainLater()
                }

                DecisionKind.BRIEF_SHOWER -> {
                    if (dry || directLine.wetMin >= BRIEF_SHOWER_MIN) null else briefShower()
                }

                DecisionKind.PAUSE -> {
                    previous.shelter?.let { shelter ->
                        if (isAt(shelter)) pauseHere(shelter, previous)
                        else pause(shelter)
                    }
                }

                DecisionKind.GEAR_UP -> {
                    // Still wet: gear up under the shelter the rider already
                    // stopped at, or keep pointing at the same shelter.
                    if (dry) null
                    else previous.pauseStartedAt?.let { paused ->
                        previous.shelter?.takeIf { isAt(it) }?.let { gearUpHere(it, paused) }
                    } ?: gearUp(keep = previous.shelter)
                }

                else -> null
            }
        }

        /** Whether the rider is within [AT_SHELTER_M] of [shelter]. */
        fun isAt(shelter: Shelter?) =
            shelter != null && Geo.distanceM(ctx.position, shelter.pos) <= AT_SHELTER_M

        // -- menu items -------------------------------------------------------

        private fun dry() = Decision(DecisionKind.DRY, DecisionTexts.dry())

        private fun rainLater() =
            Decision(
                DecisionKind.RAIN_LATER,
                DecisionTexts.rainLater(rainInMin!!),
                rainInMin = rainInMin,
                rainRidingMin = rainRidingMin,
                exposureScore = direct.exposure.score,
            )

        private fun briefShower() =
            Decision(
                DecisionKind.BRIEF_SHOWER,
                DecisionTexts.briefShower(),
                rainInMin = rainInMin,
                rainRidingMin = rainRidingMin,
                exposureScore = direct.exposure.score,
            )

        private fun detour(): Decision? {
            val alt = detourTo ?: return null
            // Rounded up and at least 1, so a detour that is equal or faster still reads as one
            // extra minute. For example, 130 s longer gives 3 min.
            val extraMin = ceil((alt.route.durationS - direct.route.durationS) / 60.0).toInt().coerceAtLeast(1)
            return Decision(
                DecisionKind.DETOUR,
                DecisionTexts.detour(sideOf(direct.route, alt.route), extraMin),
                rainInMin = rainInMin,
                detourExtraMin = extraMin,
                exposureScore = alt.exposure.score,
            )
        }

        /**
         * A pause at a shelter reached before the rain (or only at [only]),
         * where waiting clears the rest of the line; among those, the one
         * closest to where the rain starts.
         */
        private fun pause(only: Shelter?): Decision? {
            // A dry direct line has no rain to arrive ahead of, so no pause is offered.
            val rainInS = directLine.rainInS ?: return null
            // Arrive a couple of minutes ahead of the rain.
            val horizonS = rainInS - SHELTER_MARGIN_S
            // Each shelter becomes a stop only if it is within the corridor and ahead. Then only
            // pause-worthy kinds that can be reached before the margin ahead of the rain are kept,
            // excluding a shelter the rider is already pausing at.
            val stops = (if (only != null) listOfNotNull(stopFor(only)) else stopsAlong(horizonS))
                .filter { it.shelter.kind in PAUSE_KINDS && it.shelter != pausedAt }
                .filter { it.arrivalS <= horizonS }
                .mapNotNull { stop -> waitFor(stop)?.let { stop to it } }
            // Each pair carries its wait so the chosen stop keeps the wait that made it viable.
            val (stop, waitMin) = closestToRain(stops) { it.first } ?: return null
            return Decision(
                DecisionKind.PAUSE,
                DecisionTexts.pause(stop.shelter, stop.inM, waitMin),
                shelter = stop.shelter,
                shelterInM = stop.inM,
                waitMin = waitMin,
                rainInMin = rainInMin,
                rainRidingMin = rainRidingMin,
                exposureScore = direct.exposure.score,
            )
        }

        /**
         * The rider is already under [shelter]: resume if the line is dry now,
         * keep waiting if it clears within what is left of the wait budget,
         * otherwise gear up here.
         *
         * The wait is measured from when the pause started; a stored start that
         * cannot be parsed or lies in the future counts from now.
         */
        private fun pauseHere(shelter: Shelter, previous: Decision): Decision {
            // Parsing is guarded, so a stored start that is malformed, or lies in the future,
            // counts from now instead of failing or lengthening the wait.
            val stopped = previous.pauseStartedAt
                ?.let { runCatching { Instant.parse(it) }.getOrNull() }
                ?.takeIf { !it.isAfter(ctx.now) }
                ?: ctx.now
            if (directDryAfter(0)) return Decision(DecisionKind.DRY, DecisionTexts.resume())
            // The wait budget left, in seconds. It goes negative once the wait has overrun, and
            // then no step passes and the rider gears up here.
            val afterWait = settings.maxShelterWaitMin * 60L - Duration.between(stopped, ctx.now).seconds
            // Waits are tried in 5-minute steps up to the budget. For example, with a 30-minute
            // maximum and 12 minutes already waited, 5, 10 and 15 are tried.
            val waitMin = (WAIT_STEP_MIN..settings.maxShelterWaitMin step WAIT_STEP_MIN)
                .takeWhile { it * 60L <= afterWait }
                .firstOrNull { directDryAfter(it) }
                ?: return gearUpHere(shelter, stopped.toString())
            return Decision(
                DecisionKind.PAUSE,
                DecisionTexts.pauseHere(shelter, waitMin),
                shelter = shelter,
                shelterInM = Geo.distanceM(ctx.position, shelter.pos),
                waitMin = waitMin,
                rainInMin = rainInMin,
                rainRidingMin = rainRidingMin,
                exposureScore = direct.exposure.score,
                pauseStartedAt = stopped.toString(),
            )
        }

        private fun directDryAfter(waitMin: Int): Boolean =
            planner.exposure(
                direct.route,
                at(waitMin * 60.0),
                field,
                pauseMarginS,
                PAUSE_SAMPLE_STEP_S,
            ).isDry

        private fun gearUpHere(shelter: Shelter, pauseStartedAt: String) =
            Decision(
                DecisionKind.GEAR_UP,
                DecisionTexts.gearUpHere(rainRidingMin),
                shelter = shelter,
                shelterInM = Geo.distanceM(ctx.position, shelter.pos),
                rainInMin = rainInMin,
                rainRidingMin = rainRidingMin,
                exposureScore = direct.exposure.score,
                pauseStartedAt = pauseStartedAt,
            )

        /** Shortest wait at [stop] after which the rest of the line is dry, in minutes. */
        private fun waitFor(stop: Stop): Int? {
            // Only the line from the stop onward matters after the wait. It is rebased so that its
            // distance and time start at zero.
            val tail = directLine.points.drop(stop.index)
            // A stop on the last sample leaves no line to ride, so no wait is offered.
            if (tail.size < 2) return null
            val leg = Route(tail.map {
                RoutePoint(
                    it.pos,
                    it.distFromStartM - tail.first().distFromStartM,
                    it.timeFromStartS - tail.first().timeFromStartS,
                )
            })
            // The time to ride out to the shelter, at the line's average speed, is added on top of
            // arrival at the nearest line point. Because stop.arrivalS already includes that
            // lateral leg, it is counted twice here.
            val arrivalEdge = stop.arrivalS + stop.lateralM / directLine.speedMs
            // The last allowed wait is maxShelterWaitMin rounded down to a multiple of 5. A
            // maximum under 5 gives an empty range and no pause.
            return (WAIT_STEP_MIN..settings.maxShelterWaitMin step WAIT_STEP_MIN).firstOrNull { waitMin ->
                planner.exposure(
                    leg,
                    at(waitMin * 60 + arrivalEdge),
                    field,
                    pauseMarginS,
                    PAUSE_SAMPLE_STEP_S,
                ).isDry
            }
        }

        /**
         * Gear up, pointing at [keep], else the shelter along the line closest
         * to the rain, else the nearest shelter around that is not behind.
         */
        private fun gearUp(keep: Shelter?): Decision {
            val rainInS = directLine.rainInS!!
            val stop = keep?.let { stopFor(it) }
                ?: closestToRain(stopsAlong(rainInS).filter { it.arrivalS <= rainInS }) { it }

            val shelter: Shelter?
            val shelterInM: Double?
            if (stop != null) {
                shelter = stop.shelter
                shelterInM = stop.inM
            } else {
                val nearby = shelters.near(ctx.position, FALLBACK_RADIUS_M)
                // A shelter ahead is preferred. One behind is used only when every nearby shelter
                // is behind.
                shelter = nearby.firstOrNull { !isBehind(it.pos) } ?: nearby.firstOrNull()
                shelterInM =
                    shelter?.let { stopFor(it)?.inM ?: Geo.distanceM(ctx.position, it.pos) }
            }
            // Behind-wording is only used for a shelter off the line's corridor that lies back
            // past the start.
            val behind = shelter != null && shelterInM != null &&
                stopFor(shelter) == null && isBehind(shelter.pos)
            val text = if (behind) {
                DecisionTexts.gearUpBehind(shelter, shelterInM, rainRidingMin)
            } else {
                DecisionTexts.gearUp(shelter, shelterInM, rainRidingMin)
            }
            return Decision(
                DecisionKind.GEAR_UP,
                text,
                shelter = shelter,
                shelterInM = shelterInM,
                rainInMin = rainInMin,
                rainRidingMin = rainRidingMin,
                exposureScore = direct.exposure.score,
            )
        }

        /** Shelters within 1 km of the line, in running order, up to [untilS] into it. */
        private fun stopsAlong(untilS: Double): List<Stop> {
            val seen = LinkedHashSet<Shelter>()
            for (pt in directLine.points) {
                // Points are in time order, so the loop stops at the first sample past untilS.
                if (pt.timeFromStartS > untilS) break
                // The LinkedHashSet drops shelters found near several samples and keeps
                // first-seen, running order.
                seen += shelters.near(pt.pos, SHELTER_CORRIDOR_M)
            }
            return seen.mapNotNull { stopFor(it) }
        }

        /** [shelter] as a stop on the direct line, if within 1 km of it and not behind the rider. */
        private fun stopFor(shelter: Shelter): Stop? {
            val pts = directLine.points
            val index = pts.indices.minBy { Geo.distanceM(pts[it].pos, shelter.pos) }
            val lateralM = Geo.distanceM(pts[index].pos, shelter.pos)
            if (lateralM > SHELTER_CORRIDOR_M) return null
            // Only a shelter whose nearest point is the very first sample can lie behind. Later
            // indices are treated as ahead.
            if (index == 0 && isBehind(shelter.pos)) return null
            return Stop(shelter, index, pts[index], lateralM, pts[index].timeFromStartS + lateralM / directLine.speedMs)
        }

        /** Whether [p] lies more than [BEHIND_TOLERANCE_M] behind the start of the direct line. */
        fun isBehind(p: LatLon): Boolean {
            val pts = directLine.points
            if (pts.size < 2) return false
            val a = pts[0].pos
            val b = pts[1].pos
            val cosLat = cos(Math.toRadians(a.lat))
            val abLon = (b.lon - a.lon) * cosLat
            val abLat = b.lat - a.lat
            val len = sqrt(abLon * abLon + abLat * abLat)
            if (len <= 0.0) return false
            val apLon = (p.lon - a.lon) * cosLat
            val apLat = p.lat - a.lat
            // 111,320 m is one degree of latitude. Longitudes are scaled by cos(lat) so that both
            // axes are in the same units before projecting onto the first segment.
            val forwardM = (apLon * abLon + apLat * abLat) / len * Geo.METERS_PER_DEG_LAT
            return forwardM < -BEHIND_TOLERANCE_M
        }

        // -- the line itself --------------------------------------------------

        private fun timeline(route: Route): Timeline {
            // Resampled at the planner's step so severities line up with how the planner scored
            // the line.
            val points = route.resample(planner.settings.sampleStepM)
            val severities = points.map { point ->
                planner.severity(field, point.pos, at(point.timeFromStartS))
            }
            return Timeline(route, points, severities)
        }

        private fun confidenceOf(candidate: Candidate): ConfidenceLevel {
            val route = candidate.route
            // The horizon is the earliest wet point on the line, or its end
            // when the line is dry.
            val horizonInstant =
                candidate.exposure.wetPoints.minOfOrNull { it.second } ?: at(route.durationS)
            return Confidence.withUnknown(
                Confidence.of(
                    field.issuedAtFor(horizonInstant) ?: ctx.now,
                    horizonInstant,
                    candidate.exposure.stormKm > 0.0,
                ),
                candidate.exposure.unknownKm,
            )
        }

        /**
         * Truncates to whole seconds, so sub-second offsets collapse to the earlier instant.
         */
        private fun at(secondsFromNow: Double): Instant =
            ctx.now.plusSeconds(secondsFromNow.toLong())
    }

    /** A shelter as reached from the direct line. */
    private class Stop(
        val shelter: Shelter,
        val index: Int,
        val point: RoutePoint,
        val lateralM: Double,
        val arrivalS: Double,
    ) {
        /** Distance to the shelter: along the line, then off it. */
        val inM: Double
            get() = point.distFromStartM + lateralM
    }

    /** A line's samples with their severities. */
    private class Timeline(
        val route: Route,
        val points: List<RoutePoint>,
        val severities: List<Severity?>,
    ) {
        /** Seconds until the first wet sample; null when the line stays dry. */
        val rainInS: Double? = points.indices.firstOrNull { isWet(it) }?.let { points[it].timeFromStartS }

        /** Time spent on segments that start wet. */
        val wetS: Double = (0 until points.size - 1).filter { isWet(it) }
            .sumOf { points[it + 1].timeFromStartS - points[it].timeFromStartS }

        val wetMin: Double
            get() = wetS / 60.0

        /**
         * Average speed over the whole line. A zero-duration route gives infinity or NaN here.
         */
        val speedMs: Double
            get() = route.distanceM / route.durationS

        private fun isWet(i: Int): Boolean {
            val severity = severities[i]
            return severity == Severity.RAIN || severity == Severity.STORM
        }

        /** The first wet stretch: where it starts, when, for how long, and whether it storms. */
        fun ahead(): RainAhead {
            val start = points.indices.firstOrNull { isWet(it) }
                ?: return RainAhead(round1(route.distanceM / 1000.0), null, null, false)
            var end = start
            // The scan stops at the first dry sample or at the end. A run reaching the last sample
            // ends at the route's duration.
            while (end < points.size && isWet(end)) end++
            val endS = if (end < points.size) points[end].timeFromStartS else route.durationS
            return RainAhead(
                round1(points[start].distFromStartM / 1000.0),
                (points[start].timeFromStartS / 60.0).roundToInt(),
                ((endS - points[start].timeFromStartS) / 60.0).roundToInt().coerceAtLeast(1),
                (start until end).any { severities[it] == Severity.STORM },
            )
        }

        /**
         * Rounds to one decimal: 12.34 km gives 12.3.
         */
        private fun round1(km: Double): Double = (km * 10.0).roundToInt() / 10.0
    }

    companion object {
        /** Close enough to have stopped under it. */
        private const val AT_SHELTER_M = 300.0

        /** How far behind the rider a shelter may sit before counting out. */
        private const val BEHIND_TOLERANCE_M = 100.0

        /** Brief-shower ceiling: 10 min of rain is a coat, not a plan. */
        private const val BRIEF_SHOWER_MIN = 10.0

        /** Search radius for a shelter when none lies along the line. */
        private const val FALLBACK_RADIUS_M = 15_000.0

        /** Upper bound of the time margin used after a wait. */
        private const val PAUSE_MARGIN_S = 600L

        /** Sampling step when checking a line after a wait. */
        private const val PAUSE_SAMPLE_STEP_S = 300L

        /** Rain farther than this, in minutes, is announced rather than acted on. */
        private const val RAIN_LATER_MIN = 15

        /** Stops within this distance of the farthest one count as equally close to the rain. */
        private const val SAME_PLACE_M = 500.0

        /** Score drop that lets a fresh decision replace a standing one. */
        private const val SCORE_DROP = 0.2

        /** Shelters farther than this from the line are not on the way. */
        private const val SHELTER_CORRIDOR_M = 1000.0

        /** Arrive at a pause at least this many seconds before the rain. */
        private const val SHELTER_MARGIN_S = 120.0

        /** A detour closer than this to the direct line has no side. */
        private const val SIDE_MIN_OFFSET_M = 200.0

        /** Resampling step when comparing a detour to the direct line. */
        private const val SIDE_STEP_M = 1000.0

        /** Waits are tried in steps of this many minutes. */
        private const val WAIT_STEP_MIN = 5

        /** Decisions that hysteresis applies to, most urgent first. */
        private val URGENCY =
            listOf(
                DecisionKind.GEAR_UP,
                DecisionKind.PAUSE,
                DecisionKind.DETOUR,
                DecisionKind.BRIEF_SHOWER,
                DecisionKind.RAIN_LATER,
                DecisionKind.DRY,
            )

        /** Shelter kinds worth waiting at. */
        private val PAUSE_KINDS = setOf(
            ShelterKind.FUEL, ShelterKind.CAFE,

            ShelterKind.RESTAURANT, ShelterKind.REST_AREA,
        )
    }
}
