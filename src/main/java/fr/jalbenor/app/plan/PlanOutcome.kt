package fr.jalbenor.app.plan

import fr.jalbenor.app.net.ApiResult

/**
 * Fresh holds a new plan. Stale and Error keep the failed attempt's reason.
 */
sealed interface PlanOutcome {
    data class Fresh(val plan: SavedPlan) : PlanOutcome

    /** A fresh plan could not be obtained; [plan] is an earlier one. */
    data class Stale(val plan: SavedPlan, val reason: ApiResult<*>) : PlanOutcome

    /** A fresh plan could not be obtained. */
    data class Error(val reason: ApiResult<*>) : PlanOutcome
}
