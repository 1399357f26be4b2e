package fr.jalbenor.core.routing

import fr.jalbenor.core.geo.LatLon

/**
 * Point d'itinéraire *mis à plat* : le géométrique avec l'abscisse curviligne et une
 * heure prévue.
 */
data class RoutePoint(
    val pos: LatLon,
    val distFromStartM: Double,
    /** Temps écoulé depuis le départ, en secondes. */
    val timeFromStartS: Double,
)
