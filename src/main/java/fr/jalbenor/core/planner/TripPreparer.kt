package fr.jalbenor.core.planner

import fr.jalbenor.core.geo.LatLon

import java.time.Instant

/**
 * Assemble le plan calculé par le [RainPlanner], les jalons à transmettre à Waze ([WazeStages])
 * et un éventuel décalage de départ en une [Preparation].
 */
class TripPreparer(
    private val planner: RainPlanner,
) {

    fun prepare(
        from: LatLon,
        to: LatLon,
        departure: Instant,
        settings: RiderSettings,
    ): Preparation {
        // Only the road settings go to the planner. The weather field is passed through into the
        // Preparation.
        val trip = planner.planWithWeather(from, to, departure, settings.road)
        val plan = trip.result
        return Preparation(
            plan = plan,
            stages = WazeStages.place(planned = plan.best.route, direct = plan.reference.route),
            bestShift = bestShift(plan),
            field = trip.field,
        )
    }

    /** Le premier départ décalé qui reste au sec, sinon le moins mauvais s'il améliore nettement le trajet. */
    private fun bestShift(plan: PlanResult): DepartureOption? {
        // No shift is suggested when weather data is missing or the chosen route already stays
        // dry.
        if (!plan.weatherAvailable || plan.best.exposure.isDry) return null
        val sorted = plan.departureOptions
            .sortedBy { it.shiftMin }               // à égalité de propreté, le plus petit décalage l'emporte
        // Sorting by shift first makes both the first dry option and minByOrNull pick the smallest
        // shift on ties. A fallback must at least halve the score: a current score of 8 accepts 4
        // or less.
        return sorted
            .firstOrNull { it.exposure.isDry }
            ?: sorted.minByOrNull { it.exposure.score }?.takeIf {
                // pas de départ au sec, mais au moins une vraie amélioration
                it.exposure.score <= plan.best.exposure.score * MIN_IMPROVEMENT
            }
    }

    private companion object {
        // Part maximale du score d'exposition actuel qu'un départ décalé peut garder pour être proposé.
        const val MIN_IMPROVEMENT = 0.5
    }
}
