package fr.jalbenor.core.api

import fr.jalbenor.core.report.Checkpoint
import fr.jalbenor.core.report.RouteProfile
import fr.jalbenor.core.report.TripEvent
import fr.jalbenor.core.report.Verdict
import kotlinx.serialization.Serializable

/**
 * Rapport propre à une candidate : ce qui remplace celui de la réponse quand elle est choisie.
 * [proposed] est null quand la candidate n'a pas de profil à elle.
 */
@Serializable
data class CandidateTripReport(
    val verdict: Verdict,
    val proposed: RouteProfile? = null,
    val events: List<TripEvent>,
    val checkpoints: List<Checkpoint>,
)
