package fr.jalbenor.app.plan

import fr.jalbenor.core.geo.LatLon

/** A geocoded place, already resolved to coordinates. */
data class Place(val label: String, val pos: LatLon)
