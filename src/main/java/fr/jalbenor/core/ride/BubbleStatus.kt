package fr.jalbenor.core.ride

/** État géré par la bulle : en course, arrivé, GPS perdu ou erreur. */
sealed interface BubbleStatus {
    /** En course : position [stageIndex] sur [stageCount], distance à l'étape si GPS. */
    data class Running(val stageIndex: Int, val stageCount: Int, val distanceToStageM: Double? = null) : BubbleStatus
    data object Arrived : BubbleStatus
    data object GpsLost : BubbleStatus
    /**
     * BubbleText shows this message verbatim.
     */
    data class Error(val message: String) : BubbleStatus
}
