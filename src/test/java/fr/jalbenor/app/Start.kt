package fr.jalbenor.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import fr.jalbenor.app.ride.RideHost
import fr.jalbenor.app.update.Phone
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way a phone would, Robolectric as its host, and writes a PNG of the screen.
 * Not a test (surefire's default run leaves it out):
 * `mvn -B test -Dtest=Start [-Dlink='jalbenor://config?…'] [-Dpng=target/start.png]`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi", shadows = [Phone::class]) // a phone's screen, an installed app
class Start {
    @Test
    fun start() {
        Stands.ign // places and map tiles, under IGN's host name
        Stands.update // the update server, with version 0.7
        Phone.install(RuntimeEnvironment.getApplication()) // version 0.6
        RideHost.installWaze() // Waze, which takes the ride's stages
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // A tapped link arrives as the intent's data.
        System.getProperty("link")?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Twenty steps of 100 ms give 2 s of main-looper time for start-up work before the screen
        // is drawn.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        val view = activity.window.decorView
        // Sized to the decor view. The qualifiers make it 360 × 800 dp at xhdpi, which is 720 ×
        // 1600 px.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File(System.getProperty("png") ?: "target/start.png")
        // absoluteFile keeps the parent non-null for a bare file name. mkdirs lets -Dpng point
        // into a new folder.
        png.absoluteFile.parentFile.mkdirs()
        // PNG is lossless, so the quality of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Start: ${png.absolutePath}")
    }
}
