package fr.jalbenor.core.planner

import fr.jalbenor.core.routing.AvoidArea
import java.time.Instant

/**
 * Full planner output for one departure. weatherAvailable defaults to true, so a caller without a
 * forecast must pass false explicitly, or the UI shows "0 km under rain" instead of "not
 * evaluated". departureStrip defaults to empty.
 */
data class PlanResult(
    val departure: Instant,
    /** Candidat de référence. */
    val reference: Candidate,
    /** Meilleur candidat. */
    val best: Candidate,
    /** Optimal global. */
    val optimal: Candidate,
    val candidates: List<Candidate>,
    /** Durée maximale, en secondes. */
    val maxDurationS: Double,
    /** Départs candidats. */
    val departureOptions: List<DepartureOption>,
    /** Zones d'évitement avec leur sévérité. */
    val avoidAreas: List<Pair<AvoidArea, Severity>>,
    /** Qualité globale de la prévision sur le trajet. */
    val confidence: ConfidenceLevel,
    /** false si la prévision est indisponible sur CE trajet :
     *  l'UI ne ment pas en "0 km sous pluie" mais distingue "non évalué". */
    val weatherAvailable: Boolean = true,
    /** Bandeau multi-départs. */
    val departureStrip: List<DepartureStripEntry> = emptyList(),
)
