package fr.jalbenor.app.plan

import fr.jalbenor.core.api.PlanRequest
import fr.jalbenor.core.api.PlanResponse
import java.time.Instant

/** A plan as it is kept: the request that produced it, the answer, and the moment it was taken. */
data class SavedPlan(
    val request: PlanRequest,
    val response: PlanResponse,
    val receivedAt: Instant,
    /** The endpoint names, if known. */
    val fromLabel: String? = null,
    val toLabel: String? = null,
)
