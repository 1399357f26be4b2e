package fr.jalbenor.app.ui.map

import android.content.Context
import android.view.MotionEvent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.jalbenor.app.net.RainBoxRequest
import fr.jalbenor.app.ui.theme.Moto
import fr.jalbenor.core.api.PlanResponse
import fr.jalbenor.core.geo.Geo
import fr.jalbenor.core.geo.LatLon
import java.io.File
import kotlinx.coroutines.flow.collectLatest
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.cachemanager.CacheManager
import org.osmdroid.tileprovider.modules.SqlTileWriter
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.GroundOverlay
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.TilesOverlay

/** Carte du trajet proposé et du direct, avec le curseur du graphique et la pluie. */
@Composable
fun RouteMap(
    response: PlanResponse,
    night: Boolean,
    modifier: Modifier = Modifier,
    cursorRef: () -> MapCursor? = { null },
    interactive: Boolean = true,
    rain: RainLayerModel? = null,
    onOpenFull: () -> Unit = {},
) {
    val context = LocalContext.current
    val c = Moto.colors
    val density = LocalDensity.current.density
    val open by rememberUpdatedState(onOpenFull)
    val gestures by rememberUpdatedState(interactive)
    val rainModel by rememberUpdatedState(rain)

    val fit = remember { MapFit() }
    val follow = remember { CursorFollow() }
    val cursor = remember { CursorOverlay() }
    val direct = remember { Polyline() }
    val proposed = remember { Polyline() }
    val picture = remember { GroundOverlay() }
    val map = remember {
        configureOsmdroid(context)
        MapView(context).apply {
            setTileSource(IgnTileSource)
            isTilesScaledToDpi = true
            setMultiTouchControls(true)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            // Pendant un calcul, la carte ne réagit à aucun geste.
            setOnTouchListener { _, _ -> !gestures }
            picture.isEnabled = false
            overlays.add(picture)
            overlays.add(direct)
            overlays.add(proposed)
            overlays.add(cursor)
            // Un appui ouvre le résultat.
            overlays.add(object : Overlay() {
                override fun onSingleTapConfirmed(e: MotionEvent, mapView: MapView): Boolean {
                    open()
                    return true
                }
            })
            // La zone visible va au calque pluie, qui l'anti-rebondit.
            addMapListener(object : MapListener {
                override fun onScroll(event: ScrollEvent): Boolean = sendViewport(this@apply, rainModel)
                override fun onZoom(event: ZoomEvent): Boolean = sendViewport(this@apply, rainModel)
            })
            addOnFirstLayoutListener { v, _, _, _, _ -> sendViewport(v as MapView, rainModel) }
        }
    }

    // Styles jour et nuit : couleurs de la légende du graphique, tuiles inversées la nuit.
    val directColor = c.rainText.toArgb()
    val proposedColor = c.accentText.toArgb()
    LaunchedEffect(night, directColor, proposedColor) {
        map.overlayManager.tilesOverlay.setColorFilter(if (night) TilesOverlay.INVERT_COLORS else null)
        map.overlayManager.tilesOverlay.loadingBackgroundColor = c.surface.toArgb()
        map.overlayManager.tilesOverlay.loadingLineColor = c.line.toArgb()
        direct.outlinePaint.apply { color = directColor; strokeWidth = 4f * density; strokeCap = android.graphics.Paint.Cap.ROUND }
        proposed.outlinePaint.apply { color = proposedColor; strokeWidth = 6f * density; strokeCap = android.graphics.Paint.Cap.ROUND }
        cursor.style(density, proposedColor, directColor, c.text.toArgb(), c.surface.toArgb())
        map.invalidate()
    }

    LaunchedEffect(response) {
        direct.setPoints(response.directRoute.map { GeoPoint(it.lat, it.lon) })
        proposed.setPoints(response.route.map { GeoPoint(it.lat, it.lon) })
        fit.fit(map, response, response.route + response.directRoute)
        map.invalidate()
    }

    // Le curseur du graphique : la carte le suit, puis revient au tracé entier quand on lâche.
    LaunchedEffect(map) {
        snapshotFlow { cursorRef() }.collectLatest { at ->
            cursor.cursor = at
            map.invalidate()
            val focus = at?.focus
            if (focus != null) follow.follow(map, focus) else fit.plan?.let { follow.release(map, it) }
        }
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) map.onResume()
            if (event == Lifecycle.Event.ON_PAUSE) map.onPause()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    DisposableEffect(map) { onDispose { map.onDetach() } }

    // La carte dessine ses tuiles au-delà de sa place : on la coupe à ses bords.
    Box(modifier.clipToBounds()) {
        AndroidView(factory = { map }, modifier = Modifier.fillMaxSize())
        if (rain != null) {
            val state by rain.state.collectAsStateWithLifecycle()
            LaunchedEffect(rain) {
                sendViewport(map, rain)
                rain.runRefresh()
            }
            val shown = state.picture?.takeIf { state.enabled }
            LaunchedEffect(shown) {
                picture.isEnabled = shown != null
                if (shown != null) {
                    val box = shown.image.box
                    picture.setImage(shown.image.bitmap)
                    picture.setPosition(GeoPoint(box.north, box.west), GeoPoint(box.south, box.east))
                    picture.transparency = 0.3f
                }
                map.invalidate()
            }
            RainControls(
                state = state,
                onEnabled = rain::setEnabled,
                onSelect = rain::select,
                onPlay = rain::togglePlay,
                modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(6.dp),
            )
        }
    }
}

/** Envoie la zone visible de [map] au calque pluie, une fois la vue mise en page. */
private fun sendViewport(map: MapView, rain: RainLayerModel?): Boolean {
    if (rain == null || map.width == 0) return false
    val b = map.boundingBox
    rain.viewport(
        RainBoxRequest(
            south = b.latSouth.coerceIn(-85.0, 85.0),
            west = b.lonWest.coerceIn(-180.0, 180.0),
            north = b.latNorth.coerceIn(-85.0, 85.0),
            east = b.lonEast.coerceIn(-180.0, 180.0),
        ),
        map.width,
    )
    return false
}

/** osmdroid veut son agent et son cache avant la première carte ou le premier téléchargement. */
private fun configureOsmdroid(context: Context) {
    val config = Configuration.getInstance()
    config.userAgentValue = context.packageName
    config.osmdroidBasePath = File(context.cacheDir, "osmdroid")
    config.osmdroidTileCache = File(config.osmdroidBasePath, "tiles")
}

/** Hauteur de la carte de l'écran « Préparer ». */
@Composable
fun routeMapHeight(): Dp = (LocalConfiguration.current.screenHeightDp * 0.45f).dp.coerceIn(260.dp, 440.dp)

/** Le point d'un tracé à une distance donnée de son début. */
object RoutePosition {
    /** Null sans tracé ; au-delà de ses bouts, le bout le plus proche. */
    fun at(route: List<LatLon>, km: Double): LatLon? {
        if (route.isEmpty() || km.isNaN()) return null
        var left = km * 1000
        for (i in 1 until route.size) {
            val seg = Geo.distanceM(route[i - 1], route[i])
            if (left <= seg) return if (seg > 0) Geo.interpolate(route[i - 1], route[i], maxOf(left, 0.0) / seg) else route[i - 1]
            left -= seg
        }
        return route.last()
    }
}

/** Met en cache les tuiles le long d'un trajet. */
object TilePrefetch {
    /** Niveaux préchargés : du tracé entier au zoom du suivi du curseur. */
    private const val MIN_ZOOM = 9
    private const val MAX_ZOOM = 13

    fun along(context: Context, route: List<LatLon>) {
        if (route.isEmpty()) return
        configureOsmdroid(context)
        // Téléchargement en tâche de fond, sans fenêtre de progression ; ce qui est déjà en cache n'est pas redemandé.
        CacheManager(IgnTileSource, SqlTileWriter(), MIN_ZOOM, MAX_ZOOM)
            .downloadAreaAsyncNoUI(context, ArrayList(route.map { GeoPoint(it.lat, it.lon) }), MIN_ZOOM, MAX_ZOOM, null)
    }
}
