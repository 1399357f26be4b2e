package fr.jalbenor.core.ride

import fr.jalbenor.core.api.RideUpdateResponse
import fr.jalbenor.core.geo.Geo
import fr.jalbenor.core.geo.LatLon
import java.time.Duration
import java.time.Instant
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min

/**
 * Decides when to call the ride-update API and how to apply its answers, as a pure state
 * machine: the caller asks [shouldUpdate] on its tick, calls [started] when a request is
 * actually launched, then feeds the answer to [onResponse] (success) or [onFailure].
 * [invalidate] forces the next request. What to apply is read off the returned [LoopAction].
 */
class RideLoop(
    /** Final destination of the ride. */
    private val destination: LatLon,
    /** Even on the route, ask again at least this often. */
    private val updateEveryS: Long = 300,
    /** Farther than this from the displayed route counts as off-route. */
    private val offRouteM: Double = 500.0,
    previous: Decision? = null,
) {
    /** Kind of the last decision, so that [onResponse] reports a change of [DecisionKind];
     *  seeded from [previous]. */
    private var lastKind: DecisionKind? = previous?.kind

    /**
     * Time of the last launched request or failure; null until the first, so the first check
     * always asks.
     */
    private var lastRequestAt: Instant? = null

    /** Forces the next request: set at start and by [invalidate]. */
    private var forced: Boolean = true

    /** Whether the request in flight was launched because the rider was off-route. */
    private var requestOffRoute: Boolean = false

    /** Set by [onFailure]: while set, only this delay since the last request decides a new one. */
    private var retryS: Long? = null

    /** Whether the last [shouldUpdate] asked for a request because the rider was off-route;
     *  taken over by [started]. */
    private var lastCheckOffRoute: Boolean = false

    /** Minimum time between two off-route requests. Doubles after each off-route request
     *  whose answer still leaves the rider off the route, up to [MAX_OFF_ROUTE_GAP_S], and
     *  returns to [MIN_OFF_ROUTE_GAP_S] as soon as the rider is back on the route. */
    var offRouteGapS: Long = MIN_OFF_ROUTE_GAP_S
        private set

    /** Should we call the API, given [pos] and the [route] currently displayed? */
    fun shouldUpdate(now: Instant, pos: LatLon, route: List<LatLon>): Boolean {
        // Cleared first so that a stale off-route flag never survives a check that returns early.
        lastCheckOffRoute = false
        val offRoute = offRoute(pos, route)
        // The gap resets on any on-route check, even one that asks for nothing.
        if (!offRoute) offRouteGapS = MIN_OFF_ROUTE_GAP_S
        val last = lastRequestAt ?: return true
        if (forced) return true
        val sinceSeconds = Duration.between(last, now).seconds
        // A retry queued by a failure owns the time to come: it alone decides.
        retryS?.let { return sinceSeconds >= it }
        if (sinceSeconds >= updateEveryS) {
            lastCheckOffRoute = offRoute
            return true
        }
        // Example: with the gap at 120 s and 90 s since the last request, an off-route rider waits
        // 30 s more.
        val offRouteDue = offRoute && sinceSeconds >= offRouteGapS
        lastCheckOffRoute = offRouteDue
        return offRouteDue
    }

    /** Called when a request is actually launched; takes over the off-route flag of the
     *  last [shouldUpdate]. */
    fun started(now: Instant) {
        lastRequestAt = now
        forced = false
        // Only an off-route request may widen the gap when its answer comes back.
        requestOffRoute = lastCheckOffRoute
        lastCheckOffRoute = false
    }

    /** The next [shouldUpdate] asks for a request whatever the timing. */
    fun invalidate() {
        forced = true
    }

    /**
     * Feed a success. The response's stages (or `null` when empty) are returned with
     * [LoopAction.relaunchWaze] telling whether to apply them, given the [wazeTarget] the
     * navigation currently aims at and the rider's position [riderPos].
     */
    fun onResponse(r: RideUpdateResponse, wazeTarget: LatLon?, riderPos: LatLon? = null): LoopAction {
        retryS = null
        // Still off the answered route after an off-route request: widen the gap.
        if (requestOffRoute && riderPos != null && (r.route.isEmpty() || offRoute(riderPos, r.route))) {
            // 60, 120, 240, then held at 300 s.
            offRouteGapS = (offRouteGapS * 2).coerceAtMost(MAX_OFF_ROUTE_GAP_S)
        }
        requestOffRoute = false
        // No change is reported on the first answer unless a previous decision seeded the kind.
        val kindChanged = lastKind?.let { it != r.decision.kind } ?: false
        lastKind = r.decision.kind
        val stages = r.stages.takeIf { it.isNotEmpty() }
        val applyStages = when {
            stages == null -> false
            wazeTarget == null -> true
            // With a route of two points or more, the stages are kept only if the Waze target lies
            // within 300 m of the new route and no more than 50 m behind the rider along it.
            r.route.size >= 2 -> {
                // The navigation already aims at a point on the new route, ahead of the rider.
                val onRoute = distanceToRouteM(wazeTarget, r.route) <= RELAUNCH_DISTANCE_M
                val ahead = riderPos == null ||
                    alongRouteM(wazeTarget, r.route) >= alongRouteM(riderPos, r.route) - AHEAD_SLACK_M
                !(onRoute && ahead)
            }
            else -> {
                // Without a usable route, apply only if no remaining stage lies within 300 m of
                // the Waze target.
                val remaining = remainingStages(stages, riderPos)
                remaining.isNotEmpty() && remaining.none { Geo.distanceM(it, wazeTarget) <= RELAUNCH_DISTANCE_M }
            }
        }
        return LoopAction(stages, applyStages, kindChanged, kindChanged, false)
    }

    /**
     * Feed a failure — [failure] names the verdict. The loop arms a retry and the returned
     * action tells whether it is an offline/retryable failure, a refused key or a rejection.
     */
    fun onFailure(now: Instant, failure: Failure = Failure.OFFLINE): LoopAction {
        // A failure counts as a request for timing, so the retry delay runs from now.
        lastRequestAt = now
        requestOffRoute = false
        // A refused key or a rejection needs the rider: retry slowly. Any other failure
        // retries after a minute.
        retryS = if (failure == Failure.KEY_REFUSED || failure == Failure.REJECTED)
            SLOW_RETRY_S else RETRY_AFTER_FAILURE_S
        return LoopAction(
            null,
            false,
            false,
            false,
            failure == Failure.OFFLINE || failure == Failure.RETRYABLE,
            failure == Failure.KEY_REFUSED,
            failure == Failure.REJECTED,
        )
    }

    /** Stages from the one a fresh tracker at [riderPos] considers current onward; all of
     *  them when the position is unknown, none when no stage is current. */
    private fun remainingStages(stages: List<LatLon>, riderPos: LatLon?): List<LatLon> {
        if (riderPos == null) return stages
        // A single fix with 5 m accuracy on a fresh tracker decides which stage counts as current.
        val runner = StageTracker(stages).apply { start(); onFix(Fix(riderPos, 5f)) }
        val current = runner.current ?: return emptyList()
        var passed = false
        return stages.mapNotNull {
            when {
                passed -> it
                // Stages are matched by equality, so a duplicate point earlier in the list starts
                // the tail there.
                it == current -> { passed = true; it }
                else -> null
            }
        }
    }

    /**
     * An empty route never counts as off-route, so it never triggers an off-route request.
     */
    private fun offRoute(pos: LatLon, route: List<LatLon>): Boolean =
        route.isNotEmpty() && distanceToRouteM(pos, route) > offRouteM

    companion object {
        /** The floor of the off-route gap. */
        const val MIN_OFF_ROUTE_GAP_S = 60L

        /** The ceiling of the off-route gap. */
        const val MAX_OFF_ROUTE_GAP_S = 300L

        /** Delay before retrying after an ordinary failure. */
        const val RETRY_AFTER_FAILURE_S = 60L

        /** Delay before retrying after a refused key or a rejection. */
        const val SLOW_RETRY_S = 900L

        /** Tolerance when checking that the Waze target is still ahead of the rider. */
        private const val AHEAD_SLACK_M = 50.0

        /** True when the Waze target and the tracker's target are more than
         *  [RELAUNCH_DISTANCE_M] apart while the rider is within that distance of the
         *  Waze target; false when either target is unknown. */
        fun needsHandOver(wazeTarget: LatLon?, trackerTarget: LatLon?, rider: LatLon): Boolean {
            // Unknown targets never trigger a hand-over.
            if (wazeTarget == null || trackerTarget == null) return false
            if (Geo.distanceM(wazeTarget, trackerTarget) <= RELAUNCH_DISTANCE_M) return false
            return Geo.distanceM(rider, wazeTarget) <= RELAUNCH_DISTANCE_M
        }

        /** Distance under which two points count as the same target. */
        const val RELAUNCH_DISTANCE_M = 300.0

        /** Index of the stage, from [firstRemaining] onward, nearest to [wazeTarget] if it
         *  lies within [RELAUNCH_DISTANCE_M] of it; otherwise [firstRemaining] clamped to a
         *  valid index. */
        fun stageIndexFor(stages: List<LatLon>, wazeTarget: LatLon?, firstRemaining: Int): Int {
            // An empty stage list makes this range invalid and throws.
            val from = firstRemaining.coerceIn(0, stages.lastIndex)
            if (wazeTarget != null) {
                val insideWindow = (from..stages.lastIndex)
                    .minByOrNull { Geo.distanceM(stages[it], wazeTarget) }
                if (insideWindow != null &&
                    Geo.distanceM(stages[insideWindow], wazeTarget) <= RELAUNCH_DISTANCE_M
                ) return insideWindow
            }
            return from
        }

        /** Abscissa along [route], in metres, of the projection of [p] on its nearest
         *  segment, computed over a local plane. */
        fun alongRouteM(p: LatLon, route: List<LatLon>): Double {
            // One degree of latitude is taken as 111 320 m; a degree of longitude shrinks with the
            // cosine of the latitude of p.
            val metresPerLon = cos(Math.toRadians(p.lat)) * Geo.METERS_PER_DEG_LAT
            fun x(q: LatLon) = (q.lon - p.lon) * metresPerLon
            fun y(q: LatLon) = (q.lat - p.lat) * Geo.METERS_PER_DEG_LAT
            var best = Double.MAX_VALUE
            var bestAlong = 0.0
            var before = 0.0
            // A route of fewer than two points yields 0.
            for (i in 0 until route.lastIndex) {
                val sx = x(route[i])
                val sy = y(route[i])
                val dx = (route[i + 1].lon - route[i].lon) * metresPerLon
                val dy = (route[i + 1].lat - route[i].lat) * Geo.METERS_PER_DEG_LAT
                val length = hypot(dx, dy)
                val norm2 = length * length
                // The projection parameter is clamped to the segment; a zero-length segment
                // projects onto its start.
                val t = if (norm2 == 0.0) 0.0 else (-(sx * dx + sy * dy) / norm2).coerceIn(0.0, 1.0)
                val d = hypot(sx + dx * t, sy + t * dy)
                if (d < best) {
                    best = d
                    // Example: on the third segment, after 200 m and 150 m, halfway along a 100 m
                    // segment gives 400 m.
                    bestAlong = before + t * length
                }
                before += length
            }
            return bestAlong
        }

        /** Distance travelled along [route] from [from] to [to], never negative; the
         *  straight-line distance when the route has fewer than two points. */
        fun travelledM(from: LatLon, to: LatLon, route: List<LatLon>): Double =
            if (route.size < 2) Geo.distanceM(from, to)
            else (alongRouteM(to, route) - alongRouteM(from, route)).coerceAtLeast(0.0)

        /** Minimum distance from [p] to a polyline, over a local plane. */
        fun distanceToRouteM(p: LatLon, route: List<LatLon>): Double {
            // An empty route returns Double.MAX_VALUE, which is always far.
            if (route.size == 1) return Geo.distanceM(p, route[0])
            val metresPerLon = cos(Math.toRadians(p.lat)) * Geo.METERS_PER_DEG_LAT
            fun x(q: LatLon) = (q.lon - p.lon) * metresPerLon
            fun y(q: LatLon) = (q.lat - p.lat) * Geo.METERS_PER_DEG_LAT
            var best = Double.MAX_VALUE
            for (i in 0 until route.lastIndex) {
                val sx = x(route[i])
                val sy = y(route[i])
                val ex = x(route[i + 1])
                val ey = y(route[i + 1])
                val dx = ex - sx
                val dy = ey - sy
                val norm2 = dx * dx + dy * dy
                val t = if (norm2 == 0.0) 0.0 else (-(sx * dx + sy * dy) / norm2).coerceIn(0.0, 1.0)
                best = min(best, hypot(sx + dx * t, sy + t * dy))
            }
            return best
        }
    }
}
