package fr.jalbenor.app.plan

import fr.jalbenor.core.api.PlanRequest

/** Source of route plans.
 *
 * [labels] are the names of the two endpoints, if known. */
interface PlanSource {
    /**
     * When labels are given, the first is always present and the second may be null.
     */
    suspend fun plan(request: PlanRequest, labels: Pair<String, String?>? = null): PlanOutcome

    suspend fun lastPlan(): SavedPlan?
}
