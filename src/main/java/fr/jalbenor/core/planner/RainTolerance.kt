package fr.jalbenor.core.planner

/**
 * Tolérance à la pluie du motard ([RiderSettings.tolerance]) : chaque niveau donne
 * le seuil [PlannerSettings.rainThresholdMmH] (mm/h).
 */
enum class RainTolerance(val rainThresholdMmH: Double) {
    /**
     * A lower threshold counts lighter rain as rain; STRICT flags the most.
     */
    STRICT(0.2),
    NORMAL(0.5),
    RELAXED(1.5),
}
