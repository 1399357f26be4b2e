package fr.jalbenor.app.ui.chart

import fr.jalbenor.core.planner.ConfidenceLevel
import fr.jalbenor.core.planner.Severity
import fr.jalbenor.core.report.ProfilePoint
import fr.jalbenor.core.report.RainProfile
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Instantiates both rain profiles on a single time axis.
 *
 * Pure geometry, no UI framework: the "cursor" action returns the two values at a
 * given instant (dispatch direct/proposed), and [bands] breaks the proposed profile's
 * time axis into bands of homogeneous confidence (reliability coloring).
 */
class RainChartModel(profile: RainProfile, val departure: Instant) {

    data class Sample(
        val minute: Double,
        val km: Double,
        val mmH: Double?,
        val severity: Severity?,
        val confidence: ConfidenceLevel,
    )

    /** Earliest of the departure and the first parsable sample instant. */
    val timelineStart: Instant =
        (profile.direct.points + profile.proposed.points)
            .mapNotNull { runCatching { Instant.parse(it.time) }.getOrNull() }
            .minOrNull()
            ?.let { minOf(departure, it) }
            ?: departure

    /**
     * These rely on timelineStart being initialised above them; moving it below would make samples
     * read a null start.
     */
    val directPoints: List<Sample> = samples(profile.direct.points)
    val proposedPoints: List<Sample> = samples(profile.proposed.points)

    /** Common end of the time axis (the latest sample of the two routes). */
    val totalMin: Double = maxOf(
        directPoints.lastOrNull()?.minute ?: 0.0,
        proposedPoints.lastOrNull()?.minute ?: 0.0,
    )

    /** Vertical scale: never below 2 mm/h, to keep an empty chart legible. */
    val maxMmH: Double = maxOf(
        2.0,
        (directPoints + proposedPoints).mapNotNull { it.mmH }.maxOrNull() ?: 0.0,
    )

    /**
     * Dispatched value at a given instant (in minutes from the timeline start).
     * km: taken from the proposed curve, else from the direct one, else 0.
     * null rain: no data for that route at this instant.
     */
    fun at(minute: Double): Reading {
        // Either route may be null when minute falls outside its own sample span.
        val direct = interpolate(directPoints, minute)
        val proposed = interpolate(proposedPoints, minute)
        return Reading(
            minute = minute,
            clock = CLOCK.format(timelineStart.plusMillis((minute * 60_000.0).toLong())),
            km = proposed?.first ?: direct?.first ?: 0.0,
            directMmH = direct?.second,
            proposedMmH = proposed?.second,
            directKm = direct?.first,
            proposedKm = proposed?.first,
        )
    }

    /** Absolute clock ("14:23") of an instant shown by the cursor. */
    fun clockAt(minute: Double): String =
        CLOCK.format(timelineStart.plusMillis((minute * 60_000.0).toLong()))

    /** Confidence bands of the proposed profile over [0, totalMin]. */
    fun bands(): List<Band> {
        // A lone sample has no neighbours to bound it, so it spans the whole axis, at least one
        // minute wide so the band stays visible.
        if (proposedPoints.size == 1) {
            return listOf(
                Band(0.0, totalMin.coerceAtLeast(1.0), proposedPoints.single().confidence),
            )
        }
        val raw = mutableListOf<Band>()
        proposedPoints.forEachIndexed { i, point ->
            val from = if (i == 0) point.minute
            else (proposedPoints[i - 1].minute + point.minute) / 2.0
            val to = if (i == proposedPoints.lastIndex) point.minute
            else (point.minute + proposedPoints[i + 1].minute) / 2.0
            // Consecutive samples closer than the rounding can give to <= from; such zero-width
            // spans are dropped rather than emitted as empty bands.
            if (to <= from) return@forEachIndexed
            val last = raw.lastOrNull()
            // Merging needs both equal confidence and an exact shared edge; a skipped zero-width
            // point leaves a gap, so the next band starts fresh.
            if (last != null && last.confidence == point.confidence && last.toMin == from) {
                raw[raw.lastIndex] = last.copy(toMin = to)
            } else {
                raw += Band(from, to, point.confidence)
            }
        }
        return raw
    }

    /**
     * Unparsable times are dropped; after sorting, duplicate minutes keep only the first sample,
     * so interpolation never divides by a zero-length segment.
     */
    private fun samples(points: List<ProfilePoint>): List<Sample> =
        points.mapNotNull { point ->
            val instant = runCatching { Instant.parse(point.time) }.getOrNull() ?: return@mapNotNull null
            Sample(
                minute = Duration.between(timelineStart, instant).toNanos() / 60e9,
                km = point.km,
                mmH = point.rainMmH,
                severity = point.severity,
                confidence = point.confidence,
            )
        }.sortedBy { it.minute }
            .distinctBy { it.minute }

    /**
     * (km along route, rain) interpolated at a given minute on a profile curve.
     * km is interpolated regardless of rain null-ness; rain is null when either end
     * of the surrounding segment is.
     */
    private fun interpolate(points: List<Sample>, minute: Double): Pair<Double, Double?>? {
        if (points.isEmpty() || minute < points.first().minute || minute > points.last().minute) {
            return null
        }
        // Points are sorted by minute in samples, so the first match is the right end of the
        // segment containing minute.
        val rightIndex = points.indexOfFirst { it.minute >= minute }
        val right = points[rightIndex]
        // rightIndex is never -1 here: the range check above guarantees some sample at or after
        // minute. Index 0 only matches when minute equals the first sample.
        if (right.minute == minute || rightIndex == 0) return right.km to right.mmH
        val left = points[rightIndex - 1]
        val ratio = (minute - left.minute) / (right.minute - left.minute)
        // Rain is interpolated only when both ends are known, so a gap in data never shows as a
        // fake ramp toward zero.
        val mmH = if (left.mmH != null && right.mmH != null) {
            left.mmH + (right.mmH - left.mmH) * ratio
        } else {
            null
        }
        return (left.km + (right.km - left.km) * ratio) to mmH
    }

    private companion object {
        /**
         * Labels are always rendered in Paris time, whatever the device zone, e.g. 12:23Z in
         * summer prints "14:23".
         */
        val CLOCK: DateTimeFormatter =
            DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Europe/Paris"))
    }
}
