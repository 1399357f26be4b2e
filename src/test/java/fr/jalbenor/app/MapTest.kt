/*
 * Robolectric UI tests of the route map, with native graphics so drawn pixels can be counted, on a
 * fixed 360×800 dp screen. The first test sets up access through Stands, forces day display,
 * stores a plan, and launches MainActivity. It then drives the radar picture, legend, time slider,
 * playback, rain switch, chart scrubbing, a backend outage and a tap on the map. The second test
 * hosts RouteMap alone and checks that its interactive flag gates the tap callback. After every
 * action, settle must run so the compose clock and main looper move on.
 */
package fr.jalbenor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import fr.jalbenor.app.net.MotoApi
import fr.jalbenor.app.plan.PlanRepository
import fr.jalbenor.app.settings.AccessConfig
import fr.jalbenor.app.settings.DisplayMode
import fr.jalbenor.app.settings.SettingsStore
import fr.jalbenor.app.ui.map.CursorOverlay
import fr.jalbenor.app.ui.map.RouteMap
import fr.jalbenor.app.ui.theme.ButtonSize
import fr.jalbenor.app.ui.theme.MotoTheme
import fr.jalbenor.core.api.PlanRequest
import fr.jalbenor.core.api.PlanResponse
import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.planner.ConfidenceLevel
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.GroundOverlay
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The route map of a plan and its rain radar, from the app's start against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class MapTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Lets the app run, and the stand-ins answer, until [until] holds (30 s at most). */
    private fun settle(until: (() -> Boolean)? = null) {
        // Without a condition, 10 rounds of 100 ms give 1 s of virtual time. With one, up to 300
        // rounds advance both clocks by 100 ms and sleep 100 ms of real time, about 30 s, which
        // lets work on other threads finish.
        repeat(if (until == null) 10 else 300) {
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Returns as soon as the condition holds, so fast cases don't wait the full span.
            if (until?.invoke() == true) return
            if (until != null) Thread.sleep(100)
        }
        // Reached only when the rounds run out. It passes when there is no condition and fails
        // when a condition never held.
        assertTrue("not settled", until == null)
    }

    /**
     * Substring match, true if at least one node holds the text. Unlike onNodeWithText, it does
     * not fail on zero or several matches.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Depth-first search through the view tree, returning the first view of the given type or
     * null.
     */
    private fun <T> find(v: View, type: Class<T>): T? = if (type.isInstance(v)) type.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    private fun MapView.tap() {
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same point, 50 ms apart, at the horizontal centre and 80 % of
        // the map's height, make a single tap.
        dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width / 2f, height * 0.8f, 0))
        dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, width / 2f, height * 0.8f, 0))
        settle()
    }

    /** The count of each colour on the map; the screen goes to target/[png]. */
    private fun colours(activity: ComponentActivity, map: MapView, png: String): Map<Int, Int> {
        // The whole window is drawn so the saved PNG shows the full screen. Only the map's
        // rectangle is counted afterwards.
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val at = IntArray(2).also { map.getLocationInWindow(it) }
        // Clips the height to the window bottom. For example, a map at y = 100 that is 800 px tall
        // in an 800 px window gives h = 700.
        val h = minOf(map.height, view.height - at[1])
        val px = IntArray(map.width * h)
        bitmap.getPixels(px, 0, map.width, at[0], at[1], map.width, h)
        // Counts exact ARGB values, so anti-aliased edge pixels fall under other keys.
        return px.toList().groupingBy { it }.eachCount()
    }

    /** The text of the one node that holds [part]. */
    private fun textWith(part: String) = compose.onNodeWithText(part, substring = true).fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString()

    /**
     * SetProgress receives the frame index as the slider value, so 14 selects the fifteenth frame.
     */
    private fun slideTo(frame: Int) = compose.onNodeWithContentDescription("Heure de la pluie", substring = true)
        .performSemanticsAction(SemanticsActions.SetProgress) { it(frame.toFloat()) }

    @Test
    fun thePlanShowsOnTheMapWithTheRain() {
        Stands.ign
        val app = RuntimeEnvironment.getApplication()
        Stands.pair(app)
        // DAY is forced so the theme does not follow the sun position at the moment the test runs.
        SettingsStore(app).update { it.copy(display = DisplayMode.DAY) }
        // The app keeps its last plan and shows it at start.
        val kept = PlanRepository(MotoApi { AccessConfig(Stands.backendUrl, Stands.KEY) }, app.filesDir)
        // runBlocking because plan suspends. The plan goes to app.filesDir before the activity
        // exists.
        runBlocking { kept.plan(PlanRequest(LatLon(49.1829, -0.3707), LatLon(49.1466, 0.2266)), "Caen" to "Lisieux") }
        // setup() takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle { find(activity.window.decorView, MapView::class.java) != null }
        val map = find(activity.window.decorView, MapView::class.java)!!
        // single() fails unless exactly one overlay of each type is on the map.
        val picture = map.overlays.filterIsInstance<GroundOverlay>().single()
        val cursor = map.overlays.filterIsInstance<CursorOverlay>().single()

        // Tiles of the stand-in, both routes in the chart's colours, the radar's newest frame over them.
        settle { picture.isEnabled && shown("(radar)") }
        // Matches labels such as "9 h 05 (radar)" or "14 h 30 (radar)".
        assertTrue(Regex("\\d{1,2} h \\d\\d \\(radar\\)").matches(textWith("(radar)")))
        // Waits until more than 10,000 map pixels have this value, then counts again for the
        // assertion below.
        settle { (colours(activity, map, "map.png")[0xFFF2EFE9.toInt()] ?: 0) > 10_000 }
        val seen = colours(activity, map, "map.png")
        // The whole count map serves as the failure message, so a failure shows which colours were
        // drawn.
        assertTrue(seen.toString(), (seen[0xFFA86300.toInt()] ?: 0) > 100 && (seen[0xFF1F5FBF.toInt()] ?: 0) > 100)

        // The legend opens; the slider picks a forecast; play steps through the frames and stops.
        compose.onNodeWithText("Légende ▾").performClick()
        compose.onNodeWithText("mm/h").assertExists()
        slideTo(14)
        compose.onNodeWithText("+2 h (prévision)").assertExists()
        compose.onNodeWithContentDescription("Lire la pluie dans le temps").performClick()
        settle { shown("(radar)") }
        compose.onNodeWithContentDescription("Arrêter la lecture de la pluie").performClick()
        // The label is captured right after stopping. After a further second of settling it must
        // be the same, which proves playback stopped.
        val stopped = textWith("(radar)")
        settle()
        assertEquals(stopped, textWith("(radar)"))
        colours(activity, map, "map-rain.png")

        // The switch hides the picture.
        compose.onNodeWithContentDescription("Afficher la pluie sur la carte").performClick()
        // The second click turns the picture back on for the rest of the test.
        settle { !picture.isEnabled }
        compose.onNodeWithContentDescription("Afficher la pluie sur la carte").performClick()

        // Scrubbing the chart puts the dots on both routes and the map on them; releasing shows the whole trip.
        val chart = compose.onNodeWithContentDescription("Graphique de pluie", substring = true).performScrollTo()
        // A down without an up starts scrubbing, and the map should zoom to 13.
        chart.performTouchInput { down(center) }
        settle { map.zoomLevelDouble == 13.0 }
        val dots = cursor.cursor!!
        assertTrue(dots.direct != null && dots.proposed != null)
        // The map centre must be within 1e-3 degrees of latitude of the proposed-route dot.
        assertEquals(dots.proposed!!.lat, map.mapCenter.latitude, 1e-3)
        // Dragging on keeps scrubbing: the finger has not lifted yet.
        chart.performTouchInput { moveBy(Offset(120f, 0f)) }
        settle()
        assertTrue(cursor.cursor != null && map.zoomLevelDouble == 13.0)
        chart.performTouchInput { up() }
        // Lifting the finger clears the dots and zooms out below 12.
        settle { map.zoomLevelDouble < 12.0 && cursor.cursor == null }

        // With the backend stopped, the radar says so.
        Stands.backend.stop(0)
        // Moves to another frame after the backend has stopped. The test then waits for the outage
        // message.
        slideTo(2)
        settle { shown("Radar indisponible") }

        // A tap opens the result.
        map.tap()
        // The tap on the map opens the result screen.
        settle { shown("TRAJET PROPOSÉ") }
    }

    @Test
    fun anInertMapTakesNoTap() {
        // A bare ComponentActivity, so only RouteMap and its theme are under test.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val a = LatLon(49.18, -0.37)
        val b = LatLon(49.15, 0.23)
        val plan = PlanResponse(listOf(a, b), listOf(a, b), 47.4, 44, 0.0, 10.0, 0.0, ConfidenceLevel.HIGH, true, listOf(b))
        // Compose state, so setting interactive to true recomposes RouteMap with the new flag.
        var interactive by mutableStateOf(false)
        var opened = 0
        activity.setContent {
            MotoTheme(night = false, size = ButtonSize.NORMAL) {
                RouteMap(plan, false, Modifier.fillMaxSize(), interactive = interactive) { opened++ }
            }
        }
        settle()
        val map = find(activity.window.decorView, MapView::class.java)!!
        // While the map is not interactive, the tap must not reach the callback.
        map.tap()
        assertEquals(0, opened)
        interactive = true
        settle()
        map.tap()
        // After the flag is turned on, the same tap opens the result exactly once.
        assertEquals(1, opened)
    }
}
