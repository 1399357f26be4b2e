package fr.jalbenor.app.ride

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.core.view.children
import fr.jalbenor.core.geo.LatLon
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The phone around a ride, under Robolectric: Waze installed (another app, taking its links), the
 * overlay, the location and the battery exemption allowed, the service run as Android runs it, GPS positions, the
 * windows over Waze read back.
 */
object RideHost {
    /**
     * Read on each use, because each test gets a new application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val main get() = shadowOf(Looper.getMainLooper())

    /** Waze, another app: an activity that takes its links. */
    fun installWaze() {
        val activity = ComponentName("com.waze", "com.waze.FreeMapAppActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(activity)
        // Only https links to waze.com resolve to this activity, so other intents find no Waze.
        shadowOf(app.packageManager).addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
            addDataAuthority("waze.com", null)
        })
    }

    fun setUp(waze: Boolean = true) {
        if (waze) installWaze()
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // ShadowMediaPlayer needs media info for any source it is given. An empty one lets sounds
        // be played without a file.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
    }

    /** Runs the service that [RideService.start] asked for. */
    fun runService(): ServiceController<RideService> =
        Robolectric.buildService(RideService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    /** The last link handed to Waze since the previous call, if any. */
    fun waze(): String? = generateSequence { shadowOf(app).nextStartedActivity }
        .lastOrNull { it.`package` == "com.waze" }?.dataString

    /** A GPS position, a few seconds after the previous one. */
    fun fix(at: LatLon) {
        // Moves the main looper's clock 3 s, so successive fixes are seconds apart.
        main.idleFor(Duration.ofSeconds(3))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = at.lat
                longitude = at.lon
                accuracy = 5f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        // Runs the location callbacks and whatever they post before returning.
        main.idle()
    }

    /** Waits for the backend's answer to be applied. */
    fun until(what: () -> Boolean) {
        // A real 60 s of wall time, since the backend answers on another thread. The main looper
        // is idled between checks to apply what it posted.
        val end = System.currentTimeMillis() + 60_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "trop long" }
            Thread.sleep(50)
            main.idle()
        }
    }

    /** The windows over the other apps: the bubble first, then the card if shown. */
    fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /**
     * Every child of the bubble must be a TextView; their texts are joined with spaces.
     */
    fun bubble(): String = (windows().first() as ViewGroup).children.joinToString(" ") { (it as TextView).text }

    /** Lays [card] out on a 400 px wide screen and taps it [fromBottomDp] above its bottom edge. */
    fun tap(card: View, fromBottomDp: Float) {
        // Exactly 400 px wide. A height spec of 0 is UNSPECIFIED, so the card takes its own
        // height.
        card.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), 0)
        card.layout(0, 0, card.measuredWidth, card.measuredHeight)
        card.draw(Canvas(Bitmap.createBitmap(card.width, card.height, Bitmap.Config.ARGB_8888)))
        // Only an ACTION_UP is sent, at x = 200, the middle. At density 2, 24 dp lands 48 px above
        // the bottom edge.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200f, card.height - fromBottomDp * card.resources.displayMetrics.density, 0))
    }
}
