package fr.jalbenor.core.weather

import fr.jalbenor.core.geo.BoundingBox
import fr.jalbenor.core.geo.LatLon
import java.time.Instant

/**
 * Tente le fournisseur [primary] et, si l'appel lève une [RuntimeException] (hors couverture,
 * panne…), bascule sur [secondary]. Chaque fournisseur est interrogé avec son propre
 * espacement ([primarySpacingM] / [secondarySpacingM]) ; celui passé à [fetch] est ignoré.
 */
class FallbackWeatherProvider(
    private val primary: WeatherProvider,
    private val primarySpacingM: Double,
    private val secondary: WeatherProvider,
    private val secondarySpacingM: Double,
    /** Notifié à chaque bascule sur le repli. */
    private val onFallback: (RuntimeException) -> Unit = {},
) : WeatherProvider {
    override fun fetch(area: BoundingBox, from: Instant, to: Instant, spacingM: Double): WeatherField =
        fetch(area, from, to, spacingM, corridor = null)

    override fun fetch(
        area: BoundingBox,
        from: Instant,
        to: Instant,
        spacingM: Double,
        corridor: List<LatLon>?,
    ): WeatherField =
        try {
            // Each provider gets its own spacing; the caller's spacingM is never forwarded.
            primary.fetch(area, from, to, primarySpacingM, corridor)
        } catch (e: RuntimeException) {
            // Any RuntimeException, NotCoveredException or outage alike, triggers the fallback; an
            // exception from secondary propagates.
            onFallback(e)
            secondary.fetch(area, from, to, secondarySpacingM, corridor)
        }
}
