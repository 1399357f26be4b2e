/*
 * Frames the map on a list of points. If the view is already laid out, the framing runs at once;
 * otherwise it waits for the first layout. One distinct point is centred at zoom 13, and several
 * are fitted by their padded bounding box. Only the latest pending action runs.
 */
package fr.jalbenor.app.ui.map

import fr.jalbenor.core.api.PlanResponse
import fr.jalbenor.core.geo.LatLon
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/** Recadrage de la carte sur le tracé, différé jusqu'à la première mise en page de la vue. */
internal class MapFit {

    private var pending: (() -> Unit)? = null
    var listener: MapView.OnFirstLayoutListener? = null

    var plan: PlanResponse? = null

    fun fit(
        view: MapView,
        plan: PlanResponse,
        points: List<LatLon>,
    ) {
        this.plan = plan
        // Repeats of one point count once, so they are centred instead of fitted to a zero-size
        // box.
        val unique = points.distinct()
        val action: () -> Unit =
            if (unique.size == 1) {
                { view.controller.setCenter(GeoPoint(unique[0].lat, unique[0].lon)); view.controller.setZoom(13.0) }
            } else {
                val box = BoundingBox.fromGeoPoints(points.map { GeoPoint(it.lat, it.lon) });
                { view.zoomToBoundingBox(box, false, FIT_PADDING) }
            }

        if (view.isLayoutOccurred) {
            action()
            return
        }
        pending = action
        // A listener is already waiting, and it will run the replaced pending action.
        if (listener != null) return

        val once = MapView.OnFirstLayoutListener { _, _, _, _, _ ->
            pending?.invoke()
            pending = null
            // Unregisters itself after running, so the framing happens once per first layout.
            listener?.let(view::removeOnFirstLayoutListener)
            listener = null
        }
        view.addOnFirstLayoutListener(once)
        listener = once
    }

    companion object {
        private const val FIT_PADDING = 24
    }
}
