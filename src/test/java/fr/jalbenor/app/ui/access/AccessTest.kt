/*
 * Runs MainActivity under Robolectric with a Compose rule and checks pairing from the first
 * screen, both through a tapped config link and through the QR scan button, whose reading follows
 * the same path. start builds the activity with an optional ACTION_VIEW intent carrying the link.
 * waitFor polls the semantics tree for up to 20 seconds for a text, because the key check answers
 * asynchronously. What pairing kept is read back through SettingsStore.
 */
package fr.jalbenor.app.ui.access

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import fr.jalbenor.app.MainActivity
import fr.jalbenor.app.Stands
import fr.jalbenor.app.settings.AccessConfig
import fr.jalbenor.app.settings.SettingsStore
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

/** Pairing the app with the backend stand-in, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class AccessTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()

    /** Starts the app, with [link] as a tapped `jalbenor://config` link. */
    private fun start(link: String? = null) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).apply { link?.let { setAction(Intent.ACTION_VIEW).data = Uri.parse(it) } },
    ).setup()

    /**
     * Matches by substring, so a message only has to contain the text.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun `a link with the stand-in's key pairs the app, and the access stays`() {
        // Stands.link() carries Stands.KEY; reaching the Prepare screen means the key was accepted
        // and saved.
        val first = start(Stands.link())
        waitFor("MOTO-PLUIE") // the Prepare screen
        assertEquals(AccessConfig(Stands.backendUrl, Stands.KEY), SettingsStore(app).access)
        // The first activity is torn down and a second one starts with no link: the saved access
        // alone must skip pairing, shown by the absent scan button.
        first.pause().stop().destroy()
        start()
        waitFor("MOTO-PLUIE")
        assertTrue(compose.onAllNodesWithText("Scanner le QR d’accès").fetchSemanticsNodes().isEmpty())
    }

    @Test fun `the scan button launches the scanner, whose reading takes the link's path`() {
        val activity = start().get()
        compose.onNodeWithText("Scanner le QR d’accès").performClick()
        // The click must start the zxing CaptureActivity for a result; the shadow returns the
        // intent it was started with.
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, scan.intent.component?.className)

        // A reading with a wrong key is fed back as the scanner's result: it takes the link path,
        // is refused and stores nothing.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, Stands.link(key = "mauvaise")))
        waitFor("Clé d'accès refusée")
        assertNull(SettingsStore(app).access)

        compose.onNodeWithText("Scanner le QR d’accès").performClick()
        // A cancelled scan with no data asks for the camera permission.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_CANCELED, null)
        waitFor("Autorise la caméra")
    }
}
