package fr.jalbenor.app.ui.map

import android.os.SystemClock
import fr.jalbenor.core.api.PlanResponse
import fr.jalbenor.core.geo.LatLon
import kotlinx.coroutines.delay
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/**
 * Suit le point pendant la construction du parcours : la caméra glisse vers la cible
 * au zoom 13, puis le tracé entier est affiché lorsqu'on lâche.
 *
 * Le premier appel anime en 450 ms ; les suivants en 100 ms, espacés d'au moins 60 ms.
 */
internal class CursorFollow {

    private var following = false
    private var last = 0L

    suspend fun follow(
        view: MapView,
        point: LatLon,
    ) {
        // Espace les animations successives d'au moins PACE_MS.
        if (following) {
            // Remaining gap to PACE_MS since the previous animation; zero or negative means no
            // wait, e.g. 25 ms elapsed gives a 35 ms delay.
            val wait = PACE_MS - (SystemClock.uptimeMillis() - last)
            if (wait > 0) delay(wait)
            // A release during the wait has shown the whole trip: this call must not undo it.
            if (!following) return
        }
        last = SystemClock.uptimeMillis()
        // Only the first call after a release sets the zoom with the slow 450 ms animation; later
        // calls use 100 ms.
        val settingZoom = !following
        following = true
        view.controller.animateTo(
            GeoPoint(point.lat, point.lon),
            PREVIEW_ZOOM,
            if (settingZoom) 450L else 100L,
        )
    }

    fun release(
        view: MapView,
        plan: PlanResponse,
    ) {
        // Without a preceding follow there is nothing to undo, so the camera is left where it is.
        if (!following) return
        following = false
        // Both lists are fitted together so the box covers the proposed route and the direct
        // route.
        val route = plan.route + plan.directRoute
        if (route.isEmpty()) return
        view.zoomToBoundingBox(
            BoundingBox.fromGeoPoints(route.map { GeoPoint(it.lat, it.lon) }),
            true,
            FIT_PADDING,
        )
    }

    companion object {
        private const val PREVIEW_ZOOM = 13.0

        /** Intervalle minimal entre deux animations de suivi. */
        private const val PACE_MS = 60L

        private const val FIT_PADDING = 24
    }
}
