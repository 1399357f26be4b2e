package fr.jalbenor.core.report

import kotlinx.serialization.Serializable

/** Les deux profils (tirée la plus courte vs trajet proposé), comparables côte à côte. */
@Serializable
data class RainProfile(
    val stepKm: Double,
    val direct: RouteProfile,
    val proposed: RouteProfile,
    /** Minutes gagnées par la proposition par rapport à la tirée courte. */
    val savedMin: Int,
)
