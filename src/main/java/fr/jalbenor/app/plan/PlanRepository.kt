package fr.jalbenor.app.plan

import fr.jalbenor.app.net.ApiResult
import fr.jalbenor.app.net.MotoApi
import fr.jalbenor.core.api.PlanRequest
import fr.jalbenor.core.api.apiJson
import fr.jalbenor.core.geo.Geo
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
class PlanRepository(private val api: MotoApi, dir: File) : PlanSource {
    private val file = File(dir, "last_plan.json")

    /**
     * A fresh plan is kept on disk. On a failure the kept plan comes back [PlanOutcome.Stale] when
     * it answers the same question, else the failure is an [PlanOutcome.Error].
     */
    override suspend fun plan(request: PlanRequest, labels: Pair<String, String?>?): PlanOutcome {
        val result = api.plan(request)
        val now = Instant.now()
        if (result is ApiResult.Ok) {
            val plan = SavedPlan(request, result.value, now, labels?.first, labels?.second)
            withContext(Dispatchers.IO) {
                val saved = SavedPlanFile(request, plan.response, now.toString(), plan.fromLabel, plan.toLabel)
                // Written aside then renamed, so that a cut write never leaves half a plan.
                val tmp = File(file.path + ".tmp")
                tmp.writeText(apiJson.encodeToString(SavedPlanFile.serializer(), saved))
                tmp.renameTo(file)
            }
            return PlanOutcome.Fresh(plan)
        }
        val kept = lastPlan()
        return if (kept != null && sameQuestion(kept, request, now)) PlanOutcome.Stale(kept, result)
        else PlanOutcome.Error(result)
    }

    /** The last plan kept, or null when there is none or it cannot be read. */
    override suspend fun lastPlan(): SavedPlan? = withContext(Dispatchers.IO) {
        runCatching {
            val saved = apiJson.decodeFromString(SavedPlanFile.serializer(), file.readText())
            SavedPlan(saved.request, saved.response, Instant.parse(saved.receivedAt), saved.fromLabel, saved.toLabel)
        }.getOrNull()
    }
}
