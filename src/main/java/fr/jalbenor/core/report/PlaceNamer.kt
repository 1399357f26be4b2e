package fr.jalbenor.core.report

import fr.jalbenor.core.geo.LatLon

/** Nom de lieu pour une position. */
fun interface PlaceNamer {
    /**
     * Null when no name is known; a lambda can implement this single method.
     */
    fun nameAt(p: LatLon): String?
}
