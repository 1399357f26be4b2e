package fr.jalbenor.app.ui.map

import fr.jalbenor.core.geo.LatLon

/**
 * Les deux repères affichés sur la carte :
 *
 * - [proposed] : le point proposé ;
 * - [direct]   : le point exact.
 */
data class MapCursor(
    val proposed: LatLon?,
    val direct: LatLon?,
) {
    /** Le point proposé, à défaut le point exact. */
    val focus: LatLon? get() = proposed ?: direct
}
