/*
 * Drives the update flow in Robolectric with the Phone shadow: the release is served from
 * Stands.update, and the installed app is version 6 without the right to install. One test runs
 * the UI path: the check at start, the download, the unknown-sources settings, the install session
 * and the system's status broadcasts. The second test covers ApkVerifier's verdicts, and the third
 * covers UpdateViewModel's reaction to altered bytes and to a ride starting. Work on other threads
 * is awaited by idling the main looper in a loop.
 */
package fr.jalbenor.app.update

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import fr.jalbenor.app.MainActivity
import fr.jalbenor.app.Stands
import fr.jalbenor.app.ride.RideState
import fr.jalbenor.app.ride.RideStatus
import fr.jalbenor.core.geo.LatLon
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Phone::class])
class UpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun serve() {
        // Restores the served file before each test, since the third test alters it.
        Phone.release.copyTo(Stands.update, overwrite = true)
        Phone.install(app, canInstall = false)
    }

    /**
     * RideStatus is set through a shared object, so a ride left running by the third test would
     * otherwise carry into the next test.
     */
    @After
    fun endRide() = RideStatus.set(RideState.Idle)

    /** Runs the main looper until [what] gives a value (the network and the installer work on other threads). */
    private fun <T : Any> await(what: () -> T?): T {
        // Up to 400 rounds with 25 ms sleeps, about 10 s plus idling time, returning the first
        // non-null value; the error message shows the last value seen.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("not reached: ${what()}")
    }

    @Test
    fun updatesTheAppFromItsServer() {
        Stands.pair(app)
        val start = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = start.get()
        val vm = ViewModelProvider(activity)[UpdateViewModel::class.java]
        // The check at start offers 0.7 on the Prepare screen; « Plus tard » keeps the automatic checks quiet for
        // a day.
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Nouvelle version 0.7 disponible").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Alertes de pluie plus précises.").assertIsDisplayed()
        compose.onNodeWithText("Plus tard").performClick()
        val prefs = AndroidUpdatePreferences(app)
        // Puts the last check seven hours back, past the 6 h spacing, so the resume triggers an
        // automatic check. The new timestamp proves that check ran, and the hidden banner proves
        // the dismissal still holds.
        prefs.lastCheckAt -= 7 * 3_600_000L
        val spaced = prefs.lastCheckAt
        start.pause().resume()
        await { prefs.lastCheckAt.takeIf { it > spaced } }
        Thread.sleep(200) // the check's result reaches the main thread
        compose.onNodeWithText("Nouvelle version 0.7 disponible").assertDoesNotExist()
        // The settings' panel checks on demand, downloads and installs.
        compose.onNodeWithText("Réglages").performClick()
        compose.onNodeWithText("Rechercher une mise à jour").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Nouvelle version 0.7 disponible").fetchSemanticsNodes().isNotEmpty() }

        val seen = mutableListOf<UpdateState>()
        // Collects every state on an unconfined scope during the download, so intermediate
        // Downloading values are kept; the list is locked because emissions may come from another
        // thread.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { vm.state.collect { synchronized(seen) { seen += it } } }
        compose.onNodeWithText("Télécharger").performScrollTo().performClick()
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Installer").fetchSemanticsNodes().isNotEmpty() }
        watch.cancel()
        assertTrue(seen.any { it is UpdateState.Downloading && it.downloaded in 1 until it.total })

        // Without the right to install apps, its settings open; back from them, the install goes on.
        compose.onNodeWithText("Installer").performScrollTo().performClick()
        // Without the permission, Installer opens the unknown app sources settings instead of
        // starting a session.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        var committed: Int? = null
        app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            override fun onFinished(sessionId: Int, success: Boolean) { committed = sessionId }
        })
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Granting the right and resuming acts as the return from settings; the install then goes
        // on without another tap.
        start.pause().resume()
        val id = await { committed }
        assertEquals(UpdateState.Installing, vm.state.value)
        // The system's answers come through the session's status receiver: a confirmation to start, then the result.
        fun status(code: Int, confirm: Intent? = null) = PendingIntent.getBroadcast(
            app, id, Intent(app, UpdateInstallReceiver::class.java).setAction("fr.jalbenor.app.UPDATE_INSTALL_STATUS"),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        ).send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
            .putExtra(PackageInstaller.EXTRA_STATUS, code).putExtra(Intent.EXTRA_INTENT, confirm))
        val confirm = "android.content.pm.action.CONFIRM_INSTALL"
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, Intent(confirm))
        assertEquals(confirm, await { shadowOf(activity).nextStartedActivity }.action)
        status(PackageInstaller.STATUS_SUCCESS)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("À jour").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun verifierRefusesWhatIsNotTheAnnouncedRelease() {
        // Each call copies the APK under the announced name into the cache; the inner assertion
        // requires the file to remain on OK and to be deleted on every refusal.
        val verifier = ApkVerifier(AndroidPackageInfoSource(app))
        fun verify(apk: File, versionCode: Int = 7, sha256: String = sha(apk)): VerifyResult {
            val file = apk.copyTo(File(app.cacheDir, "moto-pluie-0.7.apk"), overwrite = true)
            return verifier.verify(file, UpdateInfo(versionCode, "0.7", "", file.name, file.length(), sha256))
                .also { assertEquals(it == VerifyResult.OK, file.exists()) }
        }
        assertEquals(VerifyResult.OK, verify(Phone.release))
        // A wrong hash, a higher announced version, a signature by another key and a file that is
        // not an APK each get their own verdict.
        assertEquals(VerifyResult.HASH_MISMATCH, verify(Phone.release, sha256 = sha(Phone.otherKey)))
        assertEquals(VerifyResult.VERSION_MISMATCH, verify(Phone.release, versionCode = 8))
        assertEquals(VerifyResult.CERTIFICATE_MISMATCH, verify(Phone.otherKey))
        assertEquals(VerifyResult.UNREADABLE, verify(File("stubs/places.tsv")))
    }

    @Test
    fun aChangedFileIsRefusedAndARideStopsTheUpdate() {
        val vm = UpdateViewModel(app)
        val updates = app.cacheDir.resolve("updates")
        vm.check(manual = true)
        await { vm.state.value as? UpdateState.Available }
        // The served bytes change after the check: refused by their SHA-256, and deleted.
        Stands.update.writeBytes(Stands.update.readBytes().also { it[100] = (it[100] + 1).toByte() })
        vm.download()
        assertEquals(VerifyResult.HASH_MISMATCH.message, await { vm.state.value as? UpdateState.Error }.message)
        assertEquals(0, updates.list()!!.size)

        Phone.release.copyTo(Stands.update, overwrite = true)
        vm.check(manual = true)
        await { vm.state.value as? UpdateState.Available }
        vm.download()
        // Checked right after download(), so the ride below starts while the download is still
        // running.
        assertTrue(vm.state.value is UpdateState.Downloading)
        RideStatus.set(RideState.Running(0, 2, LatLon(49.18, -0.37)))
        await { vm.state.value as? UpdateState.Available }
        assertFalse(vm.verifiedFile?.isFile == true)
        // During the ride nothing starts.
        vm.download()
        vm.install {}
        assertTrue(vm.state.value is UpdateState.Available)
        vm.check(manual = true)
        assertEquals(UpdateState.Error("Termine le trajet avant de rechercher une mise à jour."), vm.state.value)
    }
}
