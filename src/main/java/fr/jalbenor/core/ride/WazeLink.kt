package fr.jalbenor.core.ride

import fr.jalbenor.core.geo.LatLon
import java.util.Locale

/**
 * Construction du lien universel Waze pour ouvrir la navigation vers une destination :
 *
 * `https://waze.com/ul?ll={lat},{lon}&navigate=yes`.
 *
 * Pur (aucune API Android).
 */
object WazeLink {

    /** Format point décimal fixe (Locale.ROOT) : jamais de virgule selon la locale du téléphone. */
    fun navigateUri(target: LatLon): String =
        String.format(Locale.ROOT, "https://waze.com/ul?ll=%.5f,%.5f&navigate=yes", target.lat, target.lon)
}
