package fr.jalbenor.core.routing

import fr.jalbenor.core.geo.LatLon

/**
 * Calcul d'itinéraire : départ, arrivée, zones à éviter → Route.
 */
interface Router {
    /**
     * Callers may omit avoid and road; implementations get an empty list and RoadSettings() by
     * default.
     */
    fun route(
        from: LatLon,
        to: LatLon,
        avoid: List<AvoidArea> = emptyList(),
        road: RoadSettings = RoadSettings(),
    ): Route
}
