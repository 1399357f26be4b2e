package fr.jalbenor.core.planner

import java.time.Instant

/**
 * Une case du bandeau de départs : le meilleur candidat pour un départ décalé de [shiftMin]
 * minutes, son exposition et sa durée [durationS] en secondes.
 */
data class DepartureStripEntry(
    val shiftMin: Int,
    val departure: Instant,
    val exposure: Exposure,
    val durationS: Double,
)
