package fr.jalbenor.core.report

import fr.jalbenor.core.geo.Geo
import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.planner.Confidence
import fr.jalbenor.core.planner.ConfidenceLevel
import fr.jalbenor.core.planner.Exposure
import fr.jalbenor.core.planner.Preparation
import fr.jalbenor.core.planner.RainPlanner
import fr.jalbenor.core.planner.Severity
import fr.jalbenor.core.routing.Route
import fr.jalbenor.core.weather.PIAF_SOURCE
import fr.jalbenor.core.weather.WeatherField
import fr.jalbenor.core.weather.effectiveNowcasts

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Transforms a [Preparation] (plan + weather field + departure strip) into a
 * [TripReport]: colored verdict (with the best later departure in minutes if
 * worthwhile), timeline of events, a rain profile and fixed-time checkpoints
 * along the route. Uses only already-computed plan data — no fresh routing.
 */
class TripReporter(
    private val planner: RainPlanner,
    private val places: PlaceNamer,
    private val clock: () -> Instant = Instant::now,
) {

    /**
     * @param forCandidate `true` when the report describes one of the plan's candidate
     *   routes rather than the chosen one: when no detour was found, the story then
     *   doesn't mention the allowed detour limit.
     */
    fun report(prep: Preparation, forCandidate: Boolean = false): TripReport {
        val plan = prep.plan
        val field = prep.field
        val now = clock()
        val best = plan.best
        val ref = plan.reference
        val available = plan.weatherAvailable && field != null

        val totalKm = best.route.distanceM / 1000.0
        val directKm = ref.route.distanceM / 1000.0

        val directSamples = if (available) samples(ref.route, plan.departure, field, now) else emptyList()
        val bestSamples = if (available) samples(best.route, plan.departure, field, now) else emptyList()

        val bestShare = if (available) share(best.exposure, totalKm) else null
        val directShare = if (available) share(ref.exposure, directKm) else null
        // Positive when the recommended route spends fewer minutes wet than the direct one. Each
        // side is rounded to whole minutes before subtracting, so the result is an Int and can be
        // off by one from the exact difference.
        val deltaMin = if (available) wetMin(directSamples, ref.route) - wetMin(bestSamples, best.route) else 0

        val profile = if (available) {
            RainProfile(
                stepKm = PROFILE_STEP_M / 1000.0,
                direct = routeProfile(directSamples, ref.route),
                proposed = routeProfile(bestSamples, best.route),
                savedMin = deltaMin,
            )
        } else null

        // Event detection rides the best route; when weather is unavailable,
        // purely geometric events (night, low sun) are still computed along
        // the best route's geometry.
        val geoTimeline = if (bestSamples.isNotEmpty()) {
            bestSamples
        } else {
            // Without weather, samples carry LOW confidence and no severity. Only night and
            // low-sun events can come from them.
            sunOnlySamples(best.route, plan.departure, now)
        }

        return TripReport(
            verdict = verdict(prep, available, bestShare, directShare, bestSamples, directSamples, field, forCandidate),
            directDurationMin = (ref.route.durationS / 60.0).roundToInt(),
            bestRouteRainSharePct = bestShare,
            directRouteRainSharePct = directShare,
            profile = profile,
            events = events(bestSamples, geoTimeline),
            checkpoints = checkpoints(prep, field, now),
            forecast = forecast(prep, field, now),
            departureStrip = strip(prep, now),
        )
    }

    // region — rain profile and duration

    private class Sample(
        val km: Double,
        val pos: LatLon,
        val time: Instant,
        val timeS: Double,
        val peak: Double?,
        val severity: Severity?,
        val confidence: ConfidenceLevel,
    ) {
        val wet: Boolean get() = severity == Severity.RAIN || severity == Severity.STORM
    }

    private fun samples(route: Route, departure: Instant, field: WeatherField, now: Instant): List<Sample> =
        route.resample(PROFILE_STEP_M).map { p ->
            sampleAt(p.pos, departure.plusSeconds(p.timeFromStartS.toLong()), p.distFromStartM / 1000.0, p.timeFromStartS, field, now)
        }

    private fun sampleAt(pos: LatLon, t: Instant, km: Double, timeS: Double, field: WeatherField, now: Instant): Sample {
        val severity = planner.severity(field, pos, t)
        // When the field has no issue time for t, now stands in as the forecast base. Storm points
        // pass true for the degraded confidence flag.
        return Sample(km, pos, t, timeS, planner.peakRain(field, pos, t), severity, Confidence.of(field.issuedAtFor(t) ?: now, t, severity == Severity.STORM))
    }

    /** Resampled route samples without weather: only the geometric
     * events remain meaningful (night, low sun). */
    private fun sunOnlySamples(route: Route, departure: Instant, now: Instant): List<Sample> =
        route.resample(PROFILE_STEP_M).map { p ->
            Sample(
                km = p.distFromStartM / 1000.0,
                pos = p.pos,
                time = departure.plusSeconds(p.timeFromStartS.toLong()),
                timeS = p.timeFromStartS,
                peak = null, severity = null,
                // no weather: the sun events ride as best-effort.
                confidence = ConfidenceLevel.LOW,
            )
        }

    private fun routeProfile(samples: List<Sample>, route: Route): RouteProfile {
        val points = samples.map {
            ProfilePoint(it.km.round1(), it.time.toString(), it.peak?.round1(), it.severity, it.confidence)
        }
        val wet = wetSeconds(samples, route) { it.wet }
        val storm = wetSeconds(samples, route) { it.severity == Severity.STORM }
        return RouteProfile(points, minutes(wet), minutes(storm))
    }

    /** Seconds spent wet, following the actual timeline: each matching sample
     * counts until the next sample, or until the route's end for the last one. */
    private fun wetSeconds(samples: List<Sample>, route: Route, isWet: (Sample) -> Boolean): Double {
        var total = 0.0
        for (i in samples.indices) {
            if (!isWet(samples[i])) continue
            // The last sample counts until route.durationS, so a wet final sample covers the tail
            // of the trip. Example: samples at 0 s and 120 s on a 200 s route with only the last
            // wet give 80 s.
            val end = samples.getOrNull(i + 1)?.timeS ?: route.durationS
            total += end - samples[i].timeS
        }
        return total
    }

    private fun wetMin(samples: List<Sample>, route: Route): Int =
        minutes(wetSeconds(samples, route) { it.wet })

    private fun minutes(seconds: Double): Int = (seconds / 60.0).roundToInt()

    /**
     * A zero or negative length gives 0 rather than dividing by zero. The result is clamped to
     * 0..100 and rounded to one decimal.
     */
    private fun share(e: Exposure, totalKm: Double): Double =
        if (totalKm <= 0) 0.0
        else (((e.rainKm + e.stormKm) / totalKm) * 100).coerceIn(0.0, 100.0).round1()

    // endregion

    // region — verdict and story

    private fun verdict(
        prep: Preparation,
        available: Boolean,
        bestShare: Double?,
        directShare: Double?,
        bestSamples: List<Sample>,
        directSamples: List<Sample>,
        field: WeatherField?,
        forCandidate: Boolean = false,
    ): Verdict {
        if (!available || bestShare == null || directShare == null) {
            return Verdict(
                VerdictLevel.UNKNOWN,
                "Météo indisponible : itinéraire direct, reste attentif au ciel",
                story(prep, false, emptyList(), emptyList()),
            )
        }
        val plan = prep.plan
        val storm = plan.best.exposure.stormKm > 0
        // A storm anywhere on the best route forces AVOID, whatever the share.
        var level = levelFor(bestShare, storm)
        // Mention the direct route's share when the chosen route is clearly drier.
        val avoidable = if (directShare > bestShare + 0.5) ", au lieu de ${pct(directShare)} % en direct" else ""

        val main = when {
            storm -> {
                val cell = bestSamples.firstOrNull { it.severity == Severity.STORM }
                if (cell == null) "Orage prévu sur le trajet"
                else "Orage prévu ${where(cell)} à ${hhmm(cell.time)}"
            }
            level == VerdictLevel.AVOID -> {
                // Only a later departure is suggested. A zero or negative shift is ignored.
                val shift = prep.bestShift?.takeIf { it.shiftMin > 0 }
                val share = pct(bestShare)
                val wait = shift?.let { " : mieux vaut partir ${it.shiftMin} min plus tard" } ?: ""
                "Pluie probable sur $share % du trajet$avoidable$wait"
            }
            bestShare > 0 -> "Pluie probable sur ${pct(bestShare)} % du trajet$avoidable"
            directShare > 0 -> "Pas de pluie prévue à l'heure de ton passage$avoidable"
            else -> "Aucune pluie prévue à l'heure de ton passage"
        }
        // A GOOD verdict on a low-confidence forecast is downgraded to CAUTION
        // and flags the uncertainty.
        if (level == VerdictLevel.GOOD && plan.confidence == ConfidenceLevel.LOW) {
            level = VerdictLevel.CAUTION
            return Verdict(level, "Prévision incertaine à cette échéance. $main", story(prep, true, bestSamples, directSamples, forCandidate))
        }
        return Verdict(level, main, story(prep, true, bestSamples, directSamples, forCandidate))
    }

    private fun levelFor(sharePct: Double, storm: Boolean): VerdictLevel = when {
        storm || sharePct > AVOID_ABOVE_PCT -> VerdictLevel.AVOID
        sharePct > GOOD_UP_TO_PCT -> VerdictLevel.CAUTION
        else -> VerdictLevel.GOOD
    }

    private fun story(
        prep: Preparation, available: Boolean, bestSamples: List<Sample>, directSamples: List<Sample>,
        forCandidate: Boolean = false,
    ): String {
        if (!available) return "Pas de prévision : rien n'a pu être contourné."
        val plan = prep.plan
        val firstWet = directSamples.firstOrNull { it.wet }
        if (firstWet == null) {
            val inRecommended = bestSamples.firstOrNull { it.wet }
            return if (inRecommended != null) {
                "Pluie prévue ${where(inRecommended)} à ${hhmm(inRecommended.time)}."
            } else {
                "Aucune pluie prévue à l'heure de ton passage."
            }
        }
        val cause = "Pluie prévue ${where(firstWet)} à ${hhmm(firstWet.time)} sur le trajet direct"
        return if (sameRoute(plan.best.route, plan.reference.route)) {
            // The limit is the allowed extra time as a percentage of the direct duration. Example:
            // maxDurationS 3600 s over 3000 s gives (1.2 - 1) * 100 = 20 %.
            val limit = if (forCandidate) ", pas de détour possible." else ", pas de détour possible dans la limite de +${((plan.maxDurationS / plan.reference.route.durationS - 1) * 100).roundToInt()} %."
            "$cause$limit"
        } else {
            val addedMin = ((plan.best.route.durationS - plan.reference.route.durationS) / 60.0)
                .roundToInt().coerceAtLeast(1)
            val bypass = detourDirection(plan.reference.route, plan.best.route)
                ?.let { "évitée par le $it" } ?: "évitée par un détour"
            "$cause, $bypass, pour +$addedMin min."
        }
    }

    private fun sameRoute(a: Route, b: Route): Boolean =
        kotlin.math.abs(a.distanceM - b.distanceM) < 50 &&
            kotlin.math.abs(a.durationS - b.durationS) < 30

    /** Which side the detour bypasses the direct route on: the point of the
     * detour furthest from the direct route, relative to the nearest point of
     * the direct route. */
    private fun detourDirection(direct: Route, detour: Route): String? {
        val pathPts = direct.resample(DETOUR_STEP_M)
        // Takes the detour point whose distance to the nearest direct-route point is largest. This
        // is O(n*m) over points 1 km apart.
        val far = detour.resample(DETOUR_STEP_M).maxBy { d ->
            pathPts.minOf { Geo.distanceM(it.pos, d.pos) }
        }
        val offset = pathPts.minOf { Geo.distanceM(it.pos, far.pos) }
        // Below 500 m the detour is too close to the direct route to give it a side, so the
        // generic wording is used.
        if (offset < DETOUR_MIN_OFFSET_M) return null
        val bearing = bearing(pathPts.minBy { Geo.distanceM(it.pos, far.pos) }.pos, far.pos)
        return when {
            // Quadrants are centred on the cardinal directions. North covers 315..45 and wraps
            // through 0, hence the OR.
            bearing >= 315 || bearing < 45 -> "nord"
            bearing < 135 -> "est"
            bearing < 225 -> "sud"
            else -> "ouest"
        }
    }

    // endregion

    // region — timeline events

    private fun events(rain: List<Sample>, sun: List<Sample>): List<TripEvent> {
        val events = mutableListOf<TripEvent>()

        // Rain start / end along the route; at most MAX_EPISODES rain starts
        // are reported.
        val startLabel = "Début de pluie"
        val endLabel = "Fin de pluie"
        var episodes = 0
        var ends = 0
        for (i in rain.indices) {
            val s = rain[i]
            val prev = rain.getOrNull(i - 1)
            if (s.wet && (prev == null || !prev.wet) && episodes < MAX_EPISODES) {
                episodes++
                addEvent(events, EventType.RAIN_START, s, startLabel)
            }
            // Only the episodes whose start was reported get their end, the last one included.
            if (!s.wet && prev != null && prev.wet && ends < episodes) {
                ends++
                addEvent(events, EventType.RAIN_END, s, endLabel)
            }
        }

        // Only strictly positive peaks are considered. The event is emitted only when that sample
        // is itself RAIN or STORM, so a positive peak below rain severity yields no event.
        val peak = rain.filter { it.peak != null && it.peak > 0 }.maxByOrNull { it.peak!! }
        if (peak != null && peak.wet) {
            addEvent(events, EventType.RAIN_PEAK, peak, "Pluie la plus forte (${fmt1(peak.peak!!)} mm/h)")
        }

        rain.firstOrNull { it.severity == Severity.STORM }
            ?.let { addEvent(events, EventType.STORM, it, "Orage") }

        // Night: the first point where the sun is below the refracted horizon;
        // at the first point, it is a night-time departure.
        val sunPositions = sun.map { SolarPosition.at(it.pos, it.time) }
        // Below -0.833° of elevation the sun counts as set. The threshold includes refraction and
        // the solar radius.
        val set = sunPositions.indexOfFirst { it.elevationDeg < SolarPosition.NIGHT_BELOW_DEG }
        if (set >= 0) {
            if (set == 0) {
                val s = sun[0]
                events += TripEvent(EventType.NIGHT, s.pos, s.km.round1(), s.time.toString(),
                    "Départ de nuit, ${hhmm(s.time)}")
            } else {
                val s = sun[set]
                events += TripEvent(EventType.NIGHT, s.pos, s.km.round1(), s.time.toString(),
                    "Nuit tombée ${where(s)}, ${hhmm(s.time)}")
            }
        }

        // Low sun directly facing: first point where the sun is low AND
        // facing the route's heading. Heading measured over the following
        // segment (the previous one at the end); identical points are skipped.
        val lowFacingIdx = sun.indices.firstOrNull { i ->
            val pos = sunPositions[i]
            // Uses the following segment's heading, or the previous one at the last point. A
            // single-sample route yields a == b and is rejected below.
            val (a, b) = if (i + 1 < sun.size) sun[i].pos to sun[i + 1].pos
            else (sun.getOrNull(i - 1)?.pos ?: sun[i].pos) to sun[i].pos
            // Only a sun above the horizon and at most LOW_SUN_MAX_DEG counts. The facing test
            // compares the solar azimuth with the travel bearing within FACING_SUN_DEG.
            pos.elevationDeg > 0.0 && pos.elevationDeg <= LOW_SUN_MAX_DEG && a != b &&
                angleBetween(pos.azimuthDeg, bearing(a, b)) <= FACING_SUN_DEG
        }
        lowFacingIdx?.let { addEvent(events, EventType.LOW_SUN, sun[it], "Soleil bas de face") }

        // Sorted by km before truncating, so the MAX_EVENTS cap keeps the earliest events along
        // the route regardless of type.
        return events.sortedBy { it.km }.take(MAX_EVENTS)
    }

    private fun addEvent(list: MutableList<TripEvent>, type: EventType, s: Sample, label: String) {
        list += TripEvent(type, s.pos, s.km.round1(), s.time.toString(), "$label ${where(s)}, ${hhmm(s.time)}")
    }

    // endregion

    // region — checkpoints

    private fun checkpoints(prep: Preparation, field: WeatherField?, now: Instant): List<Checkpoint> {
        val plan = prep.plan
        val route = plan.best.route
        val stepped = route.resample(CHECKPOINT_PICK_STEP_M)

        val marks = mutableListOf(stepped.first())
        var t = CHECKPOINT_EVERY_S
        // No mark is taken in the last CHECKPOINT_MIN_BEFORE_END_S. Example: a 65-minute route
        // gives a mark at 30 min only, because 60 min is not below 55 min. The finish is then
        // appended.
        while (t < route.durationS - CHECKPOINT_MIN_BEFORE_END_S) {
            // Reference comparison: the same resampled point can be the first match for several
            // 30-minute marks when a step spans a long time. Those repeats are skipped so no
            // checkpoint appears twice.
            stepped.firstOrNull { it.timeFromStartS >= t }?.let { if (it !== marks.last()) marks += it }
            t += CHECKPOINT_EVERY_S
        }
        // the finish is always a checkpoint
        if (stepped.last() !== marks.last()) marks += stepped.last()

        return marks.map { p ->
            val t0 = plan.departure.plusSeconds(p.timeFromStartS.toLong())
            val s = if (plan.weatherAvailable && field != null)
                sampleAt(p.pos, t0, p.distFromStartM / 1000.0, p.timeFromStartS, field, now) else null
            Checkpoint(
                name = places.nameAt(p.pos),
                pos = p.pos,
                km = (p.distFromStartM / 1000.0).round1(),
                time = t0.toString(),
                rainMmH = s?.peak?.round1(),
                severity = s?.severity,
                confidence = s?.confidence ?: ConfidenceLevel.LOW,
            )
        }
    }

    // endregion

    // region — forecast

    private fun forecast(prep: Preparation, field: WeatherField?, now: Instant): ForecastInfo {
        val plan = prep.plan
        if (!plan.weatherAvailable || field == null) {
            return ForecastInfo("indisponible", null, null, "Aucune prévision disponible")
        }
        // Source: the first nowcast window still running at departure;
        // freshness: its issue time.
        val span = field.effectiveNowcasts().firstOrNull { plan.departure < it.until }
        val (source, issuedAt) = when {
            span != null -> (if (span.source == PIAF_SOURCE) "Météo-France PIAF (radar)" else "Météo-France AROME-PI") to span.issuedAt
            field.issuedAt != null -> "Météo-France AROME" to field.issuedAt
            else -> "Open-Meteo" to null
        }
        // Confidence taken at the first wet point, or at arrival when the
        // route stays dry.
        val arrival = plan.best.exposure.wetPoints.map { it.second }.minOrNull()
            ?: plan.departure.plusSeconds(plan.best.route.durationS.toLong())
        val confidence = Confidence.of(field.issuedAtFor(arrival) ?: now, arrival, degraded = false)
        val level = when (confidence) {
            ConfidenceLevel.HIGH -> "Prévision à moins de 6 h d'échéance"
            ConfidenceLevel.MEDIUM -> "Prévision à 6 à 12 h d'échéance"
            ConfidenceLevel.LOW -> "Prévision à plus de 12 h d'échéance"
        }
        val caveats = mutableListOf(level)
        if (plan.best.exposure.stormKm > 0) caveats += "orage difficile à localiser"
        if (plan.best.exposure.unknownKm > 0) caveats += "une partie du trajet sans prévision"
        return ForecastInfo(
            source = source,
            run = issuedAt?.toString(),
            ageMin = issuedAt?.let { Duration.between(it, now).toMinutes().toInt().coerceAtLeast(0) },
            confidenceReason = caveats.joinToString(", "),
        )
    }

    // endregion

    // region — departure strip

    private fun strip(prep: Preparation, now: Instant): List<StripEntry> {
        val plan = prep.plan
        if (!plan.weatherAvailable) return emptyList()
        val totalKm = plan.best.route.distanceM / 1000.0
        // Earlier departures already in the past are dropped.
        val future = plan.departureStrip.filter { it.shiftMin >= 0 || !it.departure.isBefore(now) }
        return future.map { e ->
            StripEntry(
                shiftMin = e.shiftMin,
                departure = e.departure.toString(),
                rainKm = e.exposure.rainKm.round1(),
                stormKm = e.exposure.stormKm.round1(),
                rainSharePct = share(e.exposure, totalKm),
                durationMin = (e.durationS / 60.0).roundToInt(),
                // too much of the route without forecast: no meaningful level
                level = if (totalKm > 0 && e.exposure.unknownKm / totalKm >= UNKNOWN_SHARE_MAX) VerdictLevel.UNKNOWN
                else levelFor(share(e.exposure, totalKm), e.exposure.stormKm > 0),
            )
        }
    }

    // endregion

    // region — formatting

    private fun where(s: Sample): String {
        val place = places.nameAt(s.pos)
        return if (place != null) "vers $place" else "au km ${s.km.roundToInt()}"
    }

    private fun hhmm(t: Instant): String = TIME.format(t)

    /**
     * Rounds half up to one decimal. Example: 2.25 gives 23 / 10.0 = 2.3.
     */
    private fun Double.round1(): Double = (this * 10).roundToInt() / 10.0

    private fun fmt1(v: Double): String = v.round1().toString().replace('.', ',')

    /**
     * Shares strictly between 0 and 1 would round to "0" and contradict a wet verdict, so they
     * read "moins de 1".
     */
    private fun pct(v: Double): String = if (v > 0 && v < 1) "moins de 1" else v.roundToInt().toString()

    private fun bearing(a: LatLon, b: LatLon): Double {
        val lat1 = Math.toRadians(a.lat)
        val lat2 = Math.toRadians(b.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        // atan2 returns -180..180; adding 360 and taking % 360 maps it to 0..360, with 0 as north
        // and increasing clockwise.
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    private fun angleBetween(a: Double, b: Double): Double {
        // Folds any difference into 0..180. Example: a=350, b=10 gives |(340+540)%360-180| =
        // |160-180| = 20. The +540 keeps the left operand non-negative for inputs in 0..360, so
        // Kotlin's sign-keeping % stays in range.
        return kotlin.math.abs((a - b + 540) % 360 - 180)
    }

    // endregion

    private companion object {
        /**
         * Times are shown in Paris local time regardless of the device zone.
         */
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Europe/Paris"))

        /** Share of wet route above which the verdict becomes AVOID. */
        const val AVOID_ABOVE_PCT = 40.0

        /** Share of wet route above which the verdict becomes CAUTION. */
        const val GOOD_UP_TO_PCT = 10.0

        /** Rain profile sampling step along the route. */
        const val PROFILE_STEP_M = 2_000.0

        /** Interval between fixed-time checkpoints. */
        const val CHECKPOINT_EVERY_S = 30 * 60.0

        /** Resampling step used to pick checkpoint positions. */
        const val CHECKPOINT_PICK_STEP_M = 500.0

        /** No intermediate checkpoint closer than this to the arrival; the
         * finish stays an explicit checkpoint. */
        const val CHECKPOINT_MIN_BEFORE_END_S = 10 * 60.0

        /** Low sun: solar elevation at most this. */
        const val LOW_SUN_MAX_DEG = 10.0

        /** Low sun: max angle between the route bearing and the sun ("facing"). */
        const val FACING_SUN_DEG = 30.0

        /** Resampling step used to find which side a detour takes. */
        const val DETOUR_STEP_M = 1_000.0

        /** Minimum offset for a "by the north/south" detour wording. */
        const val DETOUR_MIN_OFFSET_M = 500.0

        /** Share of a strip entry's route without forecast from which its level is UNKNOWN. */
        const val UNKNOWN_SHARE_MAX = 0.25

        /** Max rain starts reported. */
        const val MAX_EPISODES = 3

        /** Max events in the report. */
        const val MAX_EVENTS = 10
    }
}
