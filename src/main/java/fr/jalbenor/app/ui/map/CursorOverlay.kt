/*
 * Draws the markers of the current MapCursor on each osmdroid draw pass: the exact point first,
 * then the proposed point on top of it. Colours and density come from style(). Until it is called,
 * every colour is 0, which is fully transparent, and density is 1. Each marker is three stacked
 * filled circles (ring, outline, fill) drawn with one shared Paint and one reused Point.
 */
package fr.jalbenor.app.ui.map

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import fr.jalbenor.core.geo.LatLon
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Overlay

/** Trace le point exact et le point proposé. */
internal class CursorOverlay : Overlay() {

    /**
     * While null, draw() returns before painting anything.
     */
    var cursor: MapCursor? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reused as the output of toPixels for every marker, so drawing allocates no new Point.
     */
    private val screen = Point()

    private var density = 1f
    private var accent = 0
    private var rain = 0
    private var outline = 0
    private var ring = 0

    fun style(
        density: Float,
        accent: Int,
        rain: Int,
        outline: Int,
        ring: Int,
    ) {
        this.density = density
        this.accent = accent
        this.rain = rain
        this.outline = outline
        this.ring = ring
    }

    override fun draw(
        canvas: Canvas,
        projection: Projection,
    ) {
        val current = cursor ?: return
        current.direct?.let { dot(canvas, projection, it, rain, radiusDp = 8f) }
        // Le point proposé est dessiné par-dessus le point exact.
        current.proposed?.let { dot(canvas, projection, it, accent, radiusDp = 12f) }
    }

    private fun dot(
        canvas: Canvas,
        projection: Projection,
        at: LatLon,
        fill: Int,
        radiusDp: Float,
    ) {
        val p = projection.toPixels(GeoPoint(at.lat, at.lon), screen)
        val radius = radiusDp * density
        paint.style = Paint.Style.FILL
        paint.color = ring
        // Overrides the alpha carried by the ring colour, so the ring is always opaque. The
        // outline and fill keep their own alpha because they are set through color alone.
        paint.alpha = 255
        // Radii stack as radius+3dp, radius+1dp and radius−2dp. With density 2, the 12dp proposed
        // marker gives 30, 26 and 20 px, and the 8dp exact marker gives 22, 18 and 12 px.
        canvas.drawCircle(p.x.toFloat(), p.y.toFloat(), radius + 3f * density, paint)
        paint.color = outline
        canvas.drawCircle(p.x.toFloat(), p.y.toFloat(), radius + 1f * density, paint)
        paint.color = fill
        canvas.drawCircle(p.x.toFloat(), p.y.toFloat(), radius - 2f * density, paint)
    }
}
