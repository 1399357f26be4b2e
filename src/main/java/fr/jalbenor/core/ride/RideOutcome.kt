package fr.jalbenor.core.ride

import fr.jalbenor.core.planner.ConfidenceLevel
import fr.jalbenor.core.routing.Route

/** One ride's verdict: the decision and its confidence level, the route taken and the
 *  direct route it is compared with. */
data class RideOutcome(
    val decision: Decision,
    val route: Route,
    val direct: Route,
    val confidence: ConfidenceLevel,
    /** The rain ahead the decision faces, if any. */
    val ahead: RainAhead? = null,
)
