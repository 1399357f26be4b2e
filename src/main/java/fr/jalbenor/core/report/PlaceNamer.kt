package fr.jalbenor.core.report

import fr.jalbenor.core.geo.LatLon

/** Nom de lieu pour une position. */
fun interface PlaceNamer {
    /**
     * The result is non-null; a lambda can implement this single method.
     */
    fun nameAt(p: LatLon): String
}
