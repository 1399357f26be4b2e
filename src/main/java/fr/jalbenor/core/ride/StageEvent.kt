package fr.jalbenor.core.ride

import fr.jalbenor.core.geo.LatLon

/**
 * Événements de progression le long d'un parcours multi-étapes.
 */
sealed interface StageEvent {

    /** Direction vers [target], étape [index] (démarrage ou avancée). */
    data class GoTo(val target: LatLon, val index: Int) : StageEvent

    /** Destination finale atteinte. */
    data object Arrived : StageEvent
}
