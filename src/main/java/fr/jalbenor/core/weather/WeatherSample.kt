package fr.jalbenor.core.weather

/**
 * Rain is a rate in mm/h, not an accumulation.
 */
data class WeatherSample(
    /** mm/h au point à l'instant donné. */
    val rainMmPerHour: Double,
    val thunder: Boolean,
)
