/*
 * Drives one long scenario through MainActivity against the places server and backend that Stands
 * starts: a departure typed, the phone's own position chosen as arrival, the plan screen checked,
 * the departure changed twice, the GPX and Google Maps exports, the Result screen, then a restart
 * with an unreachable backend and a retry with a refused key. Assertions read both the Compose
 * semantics tree, through the has, waitFor and tap helpers, and the PrepareViewModel taken from
 * the first activity. The steps must keep this order, since each relies on the plan, departure and
 * kept state left by the one before.
 */
package fr.jalbenor.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import fr.jalbenor.app.settings.AccessConfig
import fr.jalbenor.app.settings.SettingsStore
import fr.jalbenor.app.ui.prepare.Phase
import fr.jalbenor.app.ui.prepare.PrepareViewModel
import fr.jalbenor.app.ui.prepare.selectedResponse
import fr.jalbenor.app.ui.result.ResultScreen
import fr.jalbenor.app.ui.theme.ButtonSize
import fr.jalbenor.app.ui.theme.MotoTheme
import fr.jalbenor.core.export.Exports
import fr.jalbenor.core.routing.Route
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Preparing a trip from the app's start, paired with the backend stand-in, places from the IGN stand-in. */
@RunWith(RobolectricTestRunner::class)
class PrepareTest {
    /**
     * An empty rule sets no content itself; it finds the Compose content of the activities this
     * test builds with Robolectric, including the one replaced by setContent later.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Turns an instant into the hour and minute in Paris time, the form in which the test looks
     * for the departure strip entry and the « Départ HH:mm » button.
     */
    private val clock = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Europe/Paris"))

    /**
     * True as soon as any node carries the text (or contains it, with substring); unlike
     * onNodeWithText it never fails on zero or several matches.
     */
    private fun ComposeTestRule.has(text: String, substring: Boolean = false) =
        onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls until the text appears, failing after ms milliseconds, one minute by default.
     */
    private fun ComposeTestRule.waitFor(text: String, ms: Long = 60_000) = waitUntil(ms) { has(text) }

    /** The plan once ready, the main looper run first. */
    private fun plan(vm: PrepareViewModel) =
        shadowOf(Looper.getMainLooper()).idle().let { vm.state.value.takeIf { it.phase == Phase.READY }?.plan }

    /**
     * Acts on the first match only, so a label shown twice (a field and a list entry, say) does
     * not make the lookup fail.
     */
    private fun ComposeTestRule.tap(text: String) =
        onAllNodes(hasText(text)).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun placesGiveAPlanItsDeparturesResultExportsAndItComesBackAfterARestart() {
        // Reading the lazy property starts the places server once per JVM; its value is not used.
        Stands.ign
        // Writes the backend address and key into SettingsStore before MainActivity exists, so the
        // first request goes to that backend.
        Stands.pair(app)
        // « Ma position »: the phone is at Lisieux.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Permission, provider and fix are all set before the activity is built, so a GPS position
        // already exists when « Ma position » is chosen.
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Both time and elapsedRealtimeNanos are filled from the current clocks, so the fix
        // carries the present time on each.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 49.1466; longitude = 0.2266; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // setup() runs create, start and resume; the controller is kept because the share intents
        // are read from this activity and it is destroyed before the restart.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A provider on the activity hands back the same PrepareViewModel the screens use, so its
        // state can be read directly.
        val vm = ViewModelProvider(first.get())[PrepareViewModel::class.java]

        // Two letters ask nothing, three show the stand-in's places.
        compose.tap("Départ")
        compose.onNode(hasSetTextAction()).performTextInput("Ca")
        // Moving the Compose clock a second ahead gives any search delayed on the typed text time
        // to show before the absence of « Caen » is asserted.
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitForIdle()
        assertTrue(!compose.has("Caen"))
        // The third letter makes « Cae »; places are then expected within ten seconds.
        compose.onNode(hasSetTextAction()).performTextInput("e")
        compose.waitFor("Caen", 10_000)
        compose.tap("Caen")
        compose.tap("Arrivée")
        compose.tap("Ma position")
        // The title joins departure and arrival with an arrow, so it shows only once both places
        // are set.
        compose.waitFor("Caen → Ma position", 20_000)

        // The plan: the rain of both routes, the departure strip, the detour card.
        compose.waitFor("Choisis ton départ")
        // Each label is checked as a substring and passed as the assertion message, so a failure
        // names the missing part.
        listOf("La pluie à l'heure où tu passes", "Direct · ", "Proposé · ", "Détour maximum · temps")
            .forEach { assertTrue(it, compose.has(it, substring = true)) }
        // A departure picked in the strip, then in the time picker, asks a new plan.
        val strip = vm.state.value.selectedResponse!!.report!!.departureStrip
        // first throws if no strip entry is shifted by 15 minutes; the departure string is parsed
        // so it can be both formatted for the tap and compared with the request.
        val picked = Instant.parse(strip.first { it.shiftMin == 15 }.departure)
        compose.tap(clock.format(picked))
        // plan() idles the main looper on each poll, so the answer gets applied; the new plan
        // counts only once it is READY and its request carries exactly that instant.
        compose.waitUntil(60_000) { plan(vm)?.request?.departure == picked.toString() }
        compose.tap("Départ ${clock.format(picked)}")
        compose.tap("Départ ultérieur")
        compose.tap("Valider")
        // Waits for a READY plan whose departure is neither null nor the strip pick, which is the
        // later time chosen in the picker.
        compose.waitUntil(60_000) { plan(vm)?.request?.departure.let { it != null && it != picked.toString() } }
        val later = vm.state.value.departure!!
        assertEquals(later.toString(), vm.state.value.plan!!.request.departure)
        // The later departure in state must be the one sent and lie after the current time.
        assertTrue(later.isAfter(Instant.now()))
        assertTrue(compose.has("Départ ${clock.format(later)}"))

        // The exports: a GPX file shared through the FileProvider, the Google Maps link.
        val route = Route.fromGeometry(vm.state.value.selectedResponse!!.route, emptyList())
        // GPX goes through a chooser, so the started intent wraps the ACTION_SEND intent in
        // EXTRA_INTENT, unwrapped on the next line.
        compose.tap("GPX")
        val share = shadowOf(first.get()).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://fr.jalbenor.files/exports/moto-pluie.gpx", uri.toString())
        // The file under cacheDir/exports must match Exports.gpx for the route rebuilt from the
        // selected response, titled after the arrival.
        assertEquals(Exports.gpx(route, "Trajet vers Ma position"), File(app.cacheDir, "exports/moto-pluie.gpx").readText())
        compose.tap("Google Maps")
        // nextStartedActivity pops Robolectric's queue, so this reads the Google Maps intent, the
        // share having been taken already.
        shadowOf(first.get()).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(Exports.googleMapsUrl(route), it.dataString)
        }

        // The Result screen (opened from the map) on this plan: its checkpoints and events, and back.
        var back = false
        // Swaps the activity's content for ResultScreen on the same view model; the first callback
        // only records that Retour was used.
        first.get().setContent { MotoTheme(false, ButtonSize.GLOVES) { ResultScreen(vm, { back = true }, {}) } }
        compose.waitFor("POINTS DE CONTRÔLE", 10_000)
        val report = vm.state.value.selectedResponse!!.report!!
        // Both lists must be non-empty, or the label check on the next line would prove nothing.
        assertTrue(report.checkpoints.isNotEmpty() && report.events.isNotEmpty())
        (report.events.map { it.label } + "SUR LA ROUTE").forEach { assertTrue(it, compose.has(it)) }
        compose.tap("Retour")
        assertTrue(back)

        // A restart with the backend out of reach: the kept plan, « Hors réseau », and Réessayer.
        first.pause().stop().destroy()
        // The settings now name an unreachable address, so the next activity can show only the
        // plan kept from before.
        SettingsStore(app).access = AccessConfig("http://127.0.0.1:1", Stands.KEY)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Réessayer is waited for first, as the sign that the failed request is over.
        compose.waitFor("Réessayer", 20_000)
        assertTrue(compose.has("Caen → Ma position"))
        assertTrue(compose.has("Hors réseau : plan d'aujourd'hui", substring = true))
        assertTrue(compose.has("Choisis ton départ"))
        // Asked again with a refused key: « Clé refusée », which opens the access screen.
        SettingsStore(app).access = AccessConfig(Stands.backendUrl, "wrong-key")
        compose.tap("Réessayer")
        compose.waitFor("Clé refusée — changer de clé", 20_000)
        compose.tap("Clé refusée — changer de clé")
        // Tapping the refusal message must lead to the access screen.
        compose.waitFor("Clé d’accès", 5_000)
    }
}
