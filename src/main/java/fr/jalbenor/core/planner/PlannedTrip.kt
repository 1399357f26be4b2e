package fr.jalbenor.core.planner

import fr.jalbenor.core.weather.WeatherField

/**
 * Un trajet planifié.
 *
 * @param result sortie complète du planner
 * @param field champ météo, éventuellement null
 */
data class PlannedTrip(
    val result: PlanResult,
    val field: WeatherField?,
)
