package fr.jalbenor.core.planner

import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.weather.WeatherField

/**
 * Résultat d'une préparation : le [plan], ses étapes, le meilleur décalage de départ
 * ([bestShift], `null` s'il n'y en a pas) et, le cas échéant, le [field] météo utilisé.
 */
data class Preparation(
    val plan: PlanResult,
    val stages: List<LatLon>,
    val bestShift: DepartureOption?,
    val field: WeatherField? = null,
)
