package fr.jalbenor.core.planner

import java.time.Instant

/** L'itinéraire retenu rejoué avec un départ décalé de [shiftMin] minutes. */
data class DepartureOption(
    val shiftMin: Int,
    val departure: Instant,
    val exposure: Exposure,
)
