package fr.jalbenor.app.ui.map

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.jalbenor.core.api.PlanResponse
import fr.jalbenor.core.geo.LatLon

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
    Box(modifier) // placeholder until [map]
}

/** Hauteur de la carte de l'écran « Préparer ». */
@Composable
fun routeMapHeight(): Dp = 240.dp // placeholder until [map]

/** Le point d'un tracé à une distance donnée de son début. */
object RoutePosition {
    fun at(route: List<LatLon>, km: Double): LatLon? = TODO("[map]")
}

/** Met en cache les tuiles le long d'un trajet. */
object TilePrefetch {
    fun along(context: Context, route: List<LatLon>) {} // placeholder until [map]
}
