package fr.jalbenor.core.weather

import fr.jalbenor.core.geo.LatLon
import java.time.Instant

/**
 * Prévision sur une liste de points explicites, entre [from] et [to] : une série par point.
 */
interface PointForecastSource {
    /**
     * Results are expected to be one series per point.
     */
    fun fetchPoints(points: List<LatLon>, from: Instant, to: Instant): List<PointSeries>
}
