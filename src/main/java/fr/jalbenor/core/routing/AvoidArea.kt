package fr.jalbenor.core.routing

import fr.jalbenor.core.geo.LatLon

/**
 * Une zone à éviter (ou à pénaliser) autour de la géométrie d'une zone de pluie.
 *
 * @param ring anneau extérieur en LatLon.
 * @param priority facteur appliqué aux arêtes qui traversent la zone, de 0 (à éviter) à 1 (inchangé).
 */
data class AvoidArea(
    val ring: List<LatLon>,
    val priority: Double,
)
