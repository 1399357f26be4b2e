/*
 * Checks DisplayModeResolver.isNight at one position and at two instants twelve hours apart. DAY
 * and NIGHT set the answer whatever the hour, and AUTO takes it from the sun.
 */
package fr.jalbenor.app.ui.theme

import fr.jalbenor.app.settings.DisplayMode
import fr.jalbenor.core.geo.LatLon
import java.time.Instant
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DisplayModeResolverTest {
    private val rouen = LatLon(49.44, 1.10)
    private val noon = Instant.parse("2025-06-21T11:45:00Z")
    private val midnight = Instant.parse("2025-06-21T23:45:00Z")

    @Test
    fun dayAndNightAreForced() {
        // Each forced mode gets the instant that AUTO would judge the other way, so only the
        // forcing can explain the result.
        assertFalse(DisplayModeResolver.isNight(DisplayMode.DAY, rouen, midnight))
        assertTrue(DisplayModeResolver.isNight(DisplayMode.NIGHT, rouen, noon))
    }

    @Test
    fun autoFollowsTheSunAtTheLastPosition() {
        assertFalse(DisplayModeResolver.isNight(DisplayMode.AUTO, rouen, noon))
        assertTrue(DisplayModeResolver.isNight(DisplayMode.AUTO, rouen, midnight))
    }
}
