package fr.jalbenor.core.planner

import fr.jalbenor.core.routing.Route

/** Un itinéraire candidat : son libellé, sa route et son exposition à la pluie. */
data class Candidate(
    val label: String,
    val route: Route,
    val exposure: Exposure,
)
