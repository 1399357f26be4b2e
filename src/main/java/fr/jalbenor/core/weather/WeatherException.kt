package fr.jalbenor.core.weather

/**
 * Erreur météo qui porte les séries déjà récupérées ([partial]), vides par défaut.
 */
open class WeatherException(
    message: String,
    cause: Throwable? = null,
    val partial: List<PointSeries> = emptyList(),
) : RuntimeException(message, cause)
