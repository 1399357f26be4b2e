/*
 * Exercises UpdateChecker and ApkDownloader directly against the file served from Stands.update,
 * with a real OkHttpClient and no Android framework. The checker gets an in-memory
 * UpdatePreferences and a clock lambda over a local variable, so the 6 h spacing is crossed by
 * adding to that variable. The downloader test looks at what stays in a temporary directory after
 * a success, a size mismatch and a cancel.
 */
package fr.jalbenor.app.update

import fr.jalbenor.app.Stands
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the update job, against the update server stand-in: the checker's and the downloader's. */
class UpdateRulesTest {
    private val url = "https://maj.company.example/moto-maj/app/"
    private val client = OkHttpClient()
    private val served = Stands.update

    @Test
    fun checkerSpacesAutomaticChecksAndComparesVersions() = runBlocking {
        val prefs = object : UpdatePreferences {
            override var lastCheckAt = 0L
            override var dismissedAt = 0L
            override var dismissedCode = 0
        }
        // The clock starts far from zero, so the initial lastCheckAt of 0 is older than any
        // interval and the first automatic check runs.
        var now = 1_000_000_000_000L
        val checker = UpdateChecker(client, url, prefs) { now }
        val offer = checker.check(6, rideActive = false, automatic = true) as CheckResult.Available
        assertEquals(UpdateInfo(7, "0.7", "Alertes de pluie plus précises.", served.name, served.length(), sha(served)), offer.info)
        assertEquals(now, prefs.lastCheckAt)
        // An automatic check waits 6 h after the last one, a manual one does not; none during a ride.
        now += UpdateChecker.INTERVAL - 1
        assertEquals(CheckResult.Skipped, checker.check(6, rideActive = false, automatic = true))
        assertTrue(checker.check(6, rideActive = false, automatic = false) is CheckResult.Available)
        assertEquals(CheckResult.Skipped, checker.check(6, rideActive = true, automatic = false))
        // Moves the clock one more INTERVAL, so the automatic check below is past the spacing and
        // the version comparison alone decides.
        now += UpdateChecker.INTERVAL
        // Only a higher version code is offered.
        assertEquals(CheckResult.UpToDate, checker.check(7, rideActive = false, automatic = true))
        assertEquals(CheckResult.UpToDate, checker.check(8, rideActive = false, automatic = false))
        // A base URL with nothing served under it ends in Failed rather than an exception.
        assertEquals(CheckResult.Failed, UpdateChecker(client, url + "absent/", prefs) { now }.check(6, false, false))
    }

    @Test
    fun downloaderKeepsOnlyAFileOfTheAnnouncedSize() = runBlocking {
        val dir = Files.createTempDirectory("updates").toFile()
        val downloader = ApkDownloader(client, url, dir)
        val info = UpdateInfo(7, "0.7", "", served.name, served.length(), sha(served))
        var last = 0L
        // The callback keeps the last byte count, which must end at the announced size; total must
        // be that size on every call.
        val file = downloader.download(info) { read, total -> last = read; assertEquals(info.size, total) }
        assertArrayEquals(served.readBytes(), file.readBytes())
        assertEquals(info.size, last)
        // A body longer or shorter than announced, or a cancel: nothing is left.
        for (size in listOf(info.size - 1, info.size + 1)) {
            // Announcing one byte fewer or one byte more than the served file makes download throw
            // IOException.
            assertThrows(IOException::class.java) { runBlocking { downloader.download(info.copy(size = size)) { _, _ -> } } }
            assertEquals(0, dir.list()!!.size)
        }
        assertThrows(CancellationException::class.java) {
            // Calling cancel from inside the progress callback aborts the running download with a
            // CancellationException, and the partial file is removed.
            runBlocking { downloader.download(info) { _, _ -> downloader.cancel() } }
        }
        assertEquals(0, dir.list()!!.size)
    }
}
