package fr.jalbenor.core.planner

import fr.jalbenor.core.routing.RoadSettings

/**
 * Réglages du motard.
 */
data class RiderSettings(
    /**
     * Détour max accepté (%). Mappe à [PlannerSettings.maxDetourPct].
     * Défaut : 15 %.
     */
    val maxDetourPct: Double = 15.0,
    /**
     * Tolérance à la pluie. Mappe à [PlannerSettings.rainThresholdMmH].
     * Défaut STRICT.
     */
    val tolerance: RainTolerance = RainTolerance.STRICT,
    /** Réglages de routage. */
    val road: RoadSettings = RoadSettings(),
    /**
     * Temps d'attente max à un abri (minutes).
     * Défaut : 20 min.
     */
    val maxShelterWaitMin: Int = 20,
) {
    /** Projection vers les réglages de l'algorithme, les autres valeurs gardant leur défaut. */
    fun plannerSettings(): PlannerSettings =
        PlannerSettings(
            maxDetourPct = maxDetourPct,
            rainThresholdMmH = tolerance.rainThresholdMmH,
        )
}
