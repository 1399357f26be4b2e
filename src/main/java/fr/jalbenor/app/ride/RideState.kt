package fr.jalbenor.app.ride

import fr.jalbenor.core.geo.LatLon

/** Phase du trajet exposée à l'interface. */
sealed interface RideState {
    data object Idle : RideState

    /**
     * stageIndex is counted against stageCount, which lets the interface show progress.
     */
    data class Running(val stageIndex: Int, val stageCount: Int, val target: LatLon) : RideState

    /** GPS perdu pendant le trajet. */
    data class GpsLost(val stageIndex: Int, val stageCount: Int) : RideState

    data object Arrived : RideState

    /** Panne : message à afficher. */
    data class Error(val message: String) : RideState
}
