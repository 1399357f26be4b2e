package fr.jalbenor.app.ui.map

import android.graphics.Bitmap
import fr.jalbenor.app.net.ApiResult
import fr.jalbenor.app.net.RainBoxRequest
import fr.jalbenor.app.net.RainFrame
import fr.jalbenor.app.net.RainFrames
import fr.jalbenor.app.net.RainImage
import fr.jalbenor.app.net.RainSource
import java.time.Instant
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rain layer's rules, against a radar that counts its image requests. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class RainLayerModelTest {
    /**
     * A fixed instant keeps frame ids and times the same on every run.
     */
    private val t0 = Instant.parse("2026-06-01T12:00:00Z")

    /** Radar frames every 10 min up to [now], then forecasts every 15 min. */
    private fun frames(now: Instant) =
        (-3..0).map { RainFrame("r$it@$now", now.plusSeconds(600L * it), true) } +
            (1..4).map { RainFrame("f$it@$now", now.plusSeconds(900L * it), false) }

    /**
     * asked records every image request, failed ones included.
     */
    private class Radar(var list: List<RainFrame>) : RainSource {
        val asked = mutableListOf<String>()
        var down = false
        override suspend fun frames() = ApiResult.Ok(RainFrames("test", list))
        override suspend fun image(frameId: String, box: RainBoxRequest, widthPx: Int): ApiResult<RainImage> {
            asked += frameId
            yield() // in flight for a moment
            return if (down) ApiResult.Offline else ApiResult.Ok(RainImage(box, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        }
    }

    private val box = RainBoxRequest(49.0, -0.5, 49.4, 0.3)

    /**
     * The refresh loop runs in backgroundScope and ends with the test. Moving past the debounce
     * delivers the first viewport.
     */
    private fun TestScope.shown(radar: Radar): RainLayerModel {
        val model = RainLayerModel(radar, backgroundScope)
        backgroundScope.launch { model.runRefresh() }
        model.viewport(box, 300)
        advanceTimeBy(RainLayerModel.DEBOUNCE_MS + 1)
        runCurrent()
        return model
    }

    @Test
    fun imagesAreAskedOnceAndFailuresAreNotKept() = runTest {
        val radar = Radar(frames(t0))
        val model = shown(radar)
        // The newest radar frame shows first.
        assertEquals(3, model.state.value.index)
        assertEquals(listOf("r0@$t0"), radar.asked)
        // The picture key starts with the frame id, before the '|'.
        assertEquals("r0@$t0", model.state.value.picture!!.key.substringBefore('|'))
        // A frame seen again, or a view that snaps to the same box, comes from the cache.
        model.select(5)
        runCurrent()
        model.select(3)
        runCurrent()
        // A box shifted by 0.0001° snaps to the same box, so only f2 (index 5) was a new request.
        model.viewport(RainBoxRequest(49.0001, -0.4999, 49.3999, 0.2999), 300)
        advanceTimeBy(RainLayerModel.DEBOUNCE_MS + 1)
        runCurrent()
        assertEquals(listOf("r0@$t0", "f2@$t0"), radar.asked)
        // Two callers of one frame share one request.
        launch { model.ensure(model.state.value.frames[0]) }
        launch { model.ensure(model.state.value.frames[0]) }
        runCurrent()
        // The yield in image() keeps the first request in flight, so the second ensure of r-3
        // joins it: 3 requests, not 4.
        assertEquals(3, radar.asked.size)
        // A failure raises the banner and is asked again next time; a success clears it.
        radar.down = true
        model.select(1)
        runCurrent()
        assertTrue(model.state.value.error)
        radar.down = false
        model.select(1)
        runCurrent()
        // Index 1 is r-2. The failed image was not cached, so it is asked again.
        assertEquals(listOf("r-2@$t0", "r-2@$t0"), radar.asked.drop(3))
        assertFalse(model.state.value.error)
        // Off, nothing is asked.
        model.setEnabled(false)
        model.select(2)
        runCurrent()
        // Still 5: nothing is requested while the layer is off.
        assertEquals(5, radar.asked.size)
    }

    @Test
    fun aViewPannedWithinItsSnappedBoxKeepsItsImage() = runTest {
        val radar = Radar(frames(t0))
        val model = shown(radar)
        val panned = RainBoxRequest(49.004, -0.496, 49.404, 0.304)
        for (view in listOf(RainBoxRequest(49.003, -0.497, 49.403, 0.303), panned)) {
            model.viewport(view, 300)
            advanceTimeBy(RainLayerModel.DEBOUNCE_MS + 1)
            runCurrent()
        }
        // Only the first view needed a new image. The panned one falls in the same snapped box,
        // and its key matches the kept picture.
        assertEquals(2, radar.asked.size)
        assertEquals(RainLayerModel.keyOf(model.state.value.frame!!, panned), model.state.value.picture!!.key)
    }

    @Test
    fun refreshKeepsTheMomentLookedAt() = runTest {
        val radar = Radar(frames(t0))
        val model = shown(radar)
        model.select(5) // +30 min
        runCurrent()
        // Ten minutes later the list has moved on: the view stays 30 min ahead of the newest radar frame.
        val later = t0.plusSeconds(600)
        radar.list = frames(later)
        advanceTimeBy(RainLayerModel.REFRESH_MS)
        runCurrent()
        // The offset from the newest radar frame is kept, not the index or the frame id: later +
        // 30 min, i.e. f2 of the new list.
        assertEquals(later.plusSeconds(1800), model.state.value.frame!!.time)
        assertEquals("+30 min (prévision)", model.state.value.label)
        // An empty list shows nothing and says so.
        radar.list = emptyList()
        advanceTimeBy(RainLayerModel.REFRESH_MS)
        runCurrent()
        assertNull(model.state.value.picture)
        assertTrue(model.state.value.error)
    }

    @Test
    fun playStepsThroughAndStopsAfterFailures() = runTest {
        val radar = Radar(frames(t0))
        val model = shown(radar)
        model.togglePlay()
        runCurrent()
        assertTrue(model.state.value.playing)
        // Every frame is fetched ahead, then the player moves one frame per step, looping at the end.
        assertEquals(8, radar.asked.toSet().size)
        assertEquals(4, model.state.value.index)
        advanceTimeBy(RainLayerModel.FRAME_MS * 4)
        runCurrent()
        assertEquals(0, model.state.value.index)
        model.togglePlay()
        assertFalse(model.state.value.playing)
        // With the radar down, the player gives up after three failures in a row.
        radar.list = frames(t0.plusSeconds(600))
        advanceTimeBy(RainLayerModel.REFRESH_MS)
        radar.down = true
        model.togglePlay()
        // Ten steps leave room for the three failures in a row that stop the player.
        advanceTimeBy(RainLayerModel.FRAME_MS * 10)
        runCurrent()
        assertFalse(model.state.value.playing)
        assertTrue(model.state.value.error)
    }
}
