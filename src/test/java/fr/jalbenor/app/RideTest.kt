/*
 * Runs ride scenarios from MainActivity, with RideHost arranging the phone around them: Waze,
 * permissions, simulated GPS fixes and the ride service. One test launches a planned trip and
 * walks fixes through every stage to arrival; another restores a saved session after the app was
 * killed, first too old, then fresh enough to resume; the last checks what is said when location
 * is refused and when Waze is absent. Outcomes are read from RideStatus, the RideSessionStore
 * file, the overlay bubble and the intents Robolectric records.
 */
package fr.jalbenor.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import fr.jalbenor.app.ride.RideHealthStore
import fr.jalbenor.app.ride.RideHost
import fr.jalbenor.app.ride.RideSession
import fr.jalbenor.app.ride.RideSessionStore
import fr.jalbenor.app.ride.RideState
import fr.jalbenor.app.ride.RideStatus
import fr.jalbenor.app.settings.RiderPrefs
import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.ride.DecisionKind
import fr.jalbenor.core.ride.WazeLink
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The ride from the app's start, paired with the backend stand-in, Waze another app of the phone. */
@RunWith(RobolectricTestRunner::class)
class RideTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same two points serve as GPS fixes and as the saved session's origin and destination.
     */
    private val caen = LatLon(49.1829, -0.3707)
    private val lisieux = LatLon(49.1466, 0.2266)

    /**
     * Polls up to one minute for any node with the text.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(60_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Caen → Lisieux planned on the Prepare screen, « Lancer avec Waze » in sight. */
    private fun showPlan() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        // Read only to start the places server before typing.
        Stands.ign
        // Each field is filled by typing a prefix, waiting for the place to be listed and clicking
        // it, Départ before Arrivée.
        for ((field, typed, place) in listOf(Triple("Départ", "Cae", "Caen"), Triple("Arrivée", "lisi", "Lisieux"))) {
            compose.onNodeWithText(field).performClick()
            compose.onNode(hasSetTextAction()).performTextInput(typed)
            waitFor(place)
            compose.onNodeWithText(place).performClick()
        }
        waitFor("Lancer avec Waze")
        // Scrolled into view so the tests' later performClick reaches the button.
        compose.onNodeWithText("Lancer avec Waze").performScrollTo()
    }

    @Test
    fun aRideLaunchedWithWazeFollowsThePlanToTheArrival() {
        Stands.pair(app)
        // setUp must come before the launch: it installs Waze and grants overlay, location,
        // notifications and the battery exemption.
        RideHost.setUp()
        showPlan()
        compose.onNodeWithText("Lancer avec Waze").performClick()
        // The click only asks Android for the service; runService builds it from that start intent
        // and delivers its start command.
        val service = RideHost.runService()
        // The stages come from the session the launch saved; Waze must first receive stage 0.
        val stages = RideSessionStore(app.filesDir).load()!!.stages
        assertEquals(WazeLink.navigateUri(stages[0]), RideHost.waze())

        RideHost.fix(caen)
        // A fix at Caen leads to a backend request; until sleeps and idles the main looper until a
        // decision is published.
        RideHost.until { RideStatus.info.value.decision != null }
        val decision = RideStatus.info.value.decision!!
        assertEquals(DecisionKind.DETOUR, decision.kind)
        // The bubble's texts joined by spaces must begin with the extra minutes and stage count,
        // for instance « +7 min Étape 1/3 » for a 7 minute detour over three stages.
        assertTrue(RideHost.bubble().startsWith("+${decision.detourExtraMin} min Étape 1/${stages.size}"))
        // Reaching stage i−1 must hand Waze stage i; this covers every stage but the last, whose
        // fix ends the ride.
        for (i in 1..stages.lastIndex) {
            RideHost.fix(stages[i - 1])
            assertEquals(WazeLink.navigateUri(stages[i]), RideHost.waze())
        }
        RideHost.fix(stages.last())
        assertEquals(RideState.Arrived, RideStatus.state.value)
        // Arrival must make the service stop itself; destroy then finishes its lifecycle.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
    }

    /**
     * Saves a three-stage session to Lisieux, started startedAgo before now; the stage index it
     * stores reads back as 1 after the resume below.
     */
    private fun saved(startedAgo: Duration) = RideSessionStore(app.filesDir).save(RideSession(
        lisieux, listOf(LatLon(49.204, -0.288), LatLon(49.204, -0.082), lisieux), 1, RiderPrefs().toSettingsDto(),
        false, null, listOf(caen, lisieux), Instant.now().minus(startedAgo).toString(), destinationLabel = "Lisieux",
    ))

    @Test
    fun aKilledRideIsOfferedAgainAndResumesFromItsStageUntilArrêterUnlessTooOld() {
        Stands.pair(app)
        RideHost.setUp()
        // A ride marked active with a heartbeat, plus a saved session, is what the start must see
        // as a ride Android killed.
        RideHealthStore(app).apply { rideActive = true; beat() }
        // With a session 13 hours old, the start shows the killed notice.
        saved(Duration.ofHours(13))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Android a arrêté Moto-Pluie pendant ton trajet").assertExists()

        saved(Duration.ofHours(1))
        // A fresh session and a pause/resume make the activity look again; now the resume offer
        // appears.
        activity.pause().resume()
        compose.onNodeWithText("Reprendre le trajet vers Lisieux ?").assertExists()
        compose.onNodeWithText("Reprendre").performClick()
        val service = RideHost.runService()
        // Resuming at stage index 1 hands Waze the second stage point, not the first.
        assertEquals(WazeLink.navigateUri(LatLon(49.204, -0.082)), RideHost.waze())
        assertEquals(1, (RideStatus.state.value as RideState.Running).stageIndex)

        compose.onNodeWithText("Arrêter").performClick()
        assertEquals(RideState.Idle, RideStatus.state.value)
        // Arrêter must return to Idle, delete the saved session and stop the service.
        assertNull(RideSessionStore(app.filesDir).load())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
    }

    @Test
    fun aRefusedLocationThenNoWazeAreSaid() {
        Stands.pair(app)
        // Waze is left uninstalled this time; everything else is granted.
        RideHost.setUp(waze = false)
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app).denyPermissions(*location)
        val activity = showPlan()
        compose.onNodeWithText("Lancer avec Waze").performClick()
        // The permission request is answered by hand with every permission denied, as a user
        // refusing would.
        val asked = shadowOf(activity).lastRequestedPermission
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        compose.onNodeWithText("La localisation est nécessaire pour suivre le trajet").assertExists()
        compose.onNodeWithText("OK").performClick()

        // With location granted the next obstacle is Waze; a null nextStartedService shows the
        // ride service was never asked for.
        shadowOf(app).grantPermissions(*location)
        compose.onNodeWithText("Lancer avec Waze").performClick()
        compose.onNodeWithText("Waze n'est pas installé").assertExists()
        assertEquals(null, shadowOf(app).nextStartedService)
    }
}
