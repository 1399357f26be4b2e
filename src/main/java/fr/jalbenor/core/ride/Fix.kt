package fr.jalbenor.core.ride

import fr.jalbenor.core.geo.LatLon

/** Une position GPS et sa précision en mètres. */
data class Fix(val pos: LatLon, val accuracyM: Float)
