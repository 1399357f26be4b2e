package fr.jalbenor.app.ui.theme

import fr.jalbenor.app.settings.DisplayMode
import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.report.SolarPosition
import java.time.Instant

/** Jour ou nuit : AUTO suit le soleil à la dernière position connue, DAY et NIGHT l'imposent. */
object DisplayModeResolver {

    /** Sans position connue : le centre de la France. */
    private val DEFAULT_POSITION = LatLon(46.6, 2.4)

    /**
     * In AUTO mode, the display is night only when the sun is strictly below the threshold. At
     * exactly that elevation it stays day.
     */
    fun isNight(display: DisplayMode, lastPosition: LatLon?, now: Instant): Boolean = when (display) {
        DisplayMode.DAY -> false
        DisplayMode.NIGHT -> true
        DisplayMode.AUTO ->
            SolarPosition.at(lastPosition ?: DEFAULT_POSITION, now).elevationDeg < SolarPosition.NIGHT_BELOW_DEG
    }
}
