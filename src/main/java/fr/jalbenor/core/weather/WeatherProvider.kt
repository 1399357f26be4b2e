package fr.jalbenor.core.weather

import fr.jalbenor.core.geo.BoundingBox
import fr.jalbenor.core.geo.LatLon
import java.time.Instant

/**
 * Implementations must provide the four-argument fetch. Only providers that use a corridor need to
 * override the overload that takes one.
 */
interface WeatherProvider {
    /**
     * Fetch of [area] across [from..to].
     * [spacingM] is the grid spacing on the ground.
     */
    fun fetch(
        area: BoundingBox,
        from: Instant,
        to: Instant,
        spacingM: Double,
    ): WeatherField

    /**
     * Variante qui reçoit en plus un [corridor] d'itinéraire ; par défaut il est ignoré.
     */
    fun fetch(area: BoundingBox, from: Instant, to: Instant, spacingM: Double,
              corridor: List<LatLon>?): WeatherField = fetch(area, from, to, spacingM)
}
