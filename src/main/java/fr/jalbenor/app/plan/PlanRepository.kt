package fr.jalbenor.app.plan

import fr.jalbenor.app.net.MotoApi
import fr.jalbenor.core.api.PlanRequest
import fr.jalbenor.core.geo.Geo
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

private const val SAME_PLACE_M = 50.0

private val SAME_DEPARTURE = Duration.ofMinutes(5)

private val SAME_NOW = Duration.ofMinutes(30)

private val PARIS = ZoneId.of("Europe/Paris")

/**
 * Each endpoint must lie within 50 m of its counterpart. From is matched with from, so a reversed
 * trip differs.
 */
fun samePlaces(a: PlanRequest, b: PlanRequest): Boolean =
    Geo.distanceM(a.from, b.from) <= SAME_PLACE_M && Geo.distanceM(a.to, b.to) <= SAME_PLACE_M

/** Whether [request] asks the same as [saved]: same places, same settings and a departure within five minutes. */
fun sameQuestion(saved: SavedPlan, request: PlanRequest, now: Instant): Boolean {
    if (!samePlaces(saved.request, request)) return false
    if (saved.request.settings != request.settings) return false
    // A departure that does not parse counts as not pinned.
    val a = saved.request.departure?.let { runCatching { Instant.parse(it) }.getOrNull() }
    val b = request.departure?.let { runCatching { Instant.parse(it) }.getOrNull() }
    return if (a == null && b == null) {
        // Neither departure is pinned: same day in Paris and received less than half an hour ago.
        saved.receivedAt.atZone(PARIS).toLocalDate() == now.atZone(PARIS).toLocalDate() &&
            Duration.between(saved.receivedAt, now).abs() < SAME_NOW
    } else {
        // An unpinned side stands for its receive or current time. A plan saved for 08:00 and
        // asked again unpinned at 08:04 matches.
        Duration.between(a ?: saved.receivedAt, b ?: now).abs() <= SAME_DEPARTURE
    }
}

/** Plans asked to the backend through [api], the last one kept in [dir]. */
class PlanRepository(api: MotoApi, dir: File) {
    init {
        TODO("[prepare]")
    }
}
