package fr.jalbenor.app.plan

import fr.jalbenor.core.api.PlanRequest
import fr.jalbenor.core.api.PlanResponse
import kotlinx.serialization.Serializable

/**
 * Format disque d'un trajet enregistré : la requête et la réponse de l'API,
 * avec les libellés facultatifs de départ et d'arrivée.
 */
@Serializable
data class SavedPlanFile(
    val request: PlanRequest,
    val response: PlanResponse,
    val receivedAt: String,
    val fromLabel: String? = null,
    val toLabel: String? = null,
)
