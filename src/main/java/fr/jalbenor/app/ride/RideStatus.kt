package fr.jalbenor.app.ride

import fr.jalbenor.core.geo.LatLon
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** État du trajet partagé avec l'interface. */
object RideStatus {
    /**
     * The flow starts as Idle, so observers get a value before any ride begins.
     */
    private val mutableState = MutableStateFlow<RideState>(RideState.Idle)

    /** État observé par l'interface. */
    val state: StateFlow<RideState> = mutableState

    /**
     * Fournit l'état du trajet en cours, s'il y en a un : permet de quitter
     * une erreur sans perdre ce trajet.
     */
    @Volatile
    internal var activeRide: (() -> RideState)? = null

    /** Dernière position connue. */
    @Volatile
    var lastPosition: LatLon? = null

    private val mutableInfo = MutableStateFlow(RideInfo())

    /** Informations complémentaires du trajet en cours. */
    val info: StateFlow<RideInfo> = mutableInfo

    /**
     * Every state update goes through this setter, keeping the flow writable only inside the
     * module.
     */
    internal fun set(value: RideState) {
        mutableState.value = value
    }

    /** Quitte l'état d'erreur : retour au trajet actif s'il y en a un, sinon à Idle. */
    fun clearError() {
        val current = mutableState.value as? RideState.Error ?: return
        // compareAndSet only replaces the error it read, so a state set by another thread
        // meanwhile is not overwritten.
        mutableState.compareAndSet(current, activeRide?.invoke() ?: RideState.Idle)
    }

    internal fun setInfo(value: RideInfo) {
        mutableInfo.value = value
    }
}
