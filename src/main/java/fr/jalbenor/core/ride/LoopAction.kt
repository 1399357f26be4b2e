package fr.jalbenor.core.ride

import fr.jalbenor.core.geo.LatLon

/** Ce que la boucle demande de faire. */
data class LoopAction(
    val newStages: List<LatLon>?,
    val relaunchWaze: Boolean,
    val playSound: Boolean,
    val showCard: Boolean,
    val offline: Boolean,
    val keyRefused: Boolean = false,
    val rejected: Boolean = false,
)
