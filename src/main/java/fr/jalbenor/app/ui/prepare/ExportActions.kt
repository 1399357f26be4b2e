/*
 * Builds a route from the given points and offers two exports side by side: a Google Maps link
 * opened with ACTION_VIEW, and a GPX file written to the app cache and shared through a
 * FileProvider content URI and a chooser. Both launches go through Context.open, which turns a
 * missing handler or a SecurityException into a toast.
 */
package fr.jalbenor.app.ui.prepare

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import fr.jalbenor.core.export.Exports
import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.routing.Route
import java.io.File

private val gpxFileLabel: @Composable RowScope.() -> Unit = { Text("Fichier GPX") }

private val googleMapsLabel: @Composable RowScope.() -> Unit = { Text("Google Maps") }

@Composable
fun ExportActions(
    points: List<LatLon>,
    destination: String,
    enabled: Boolean = true,
) {
    val context = LocalContext.current
    // A route needs at least two points; without one nothing is shown.
    val route =
        remember(points) {
            // The route is rebuilt only when the points list changes. The elvis return leaves the
            // composable before the Row is emitted.
            if (points.size < 2) null else Route.fromGeometry(points, emptyList())
        } ?: return
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The URL is built at click time from the remembered route, so it matches the points
        // currently passed in.
        OutlinedButton(
            onClick = {
                val url = Exports.googleMapsUrl(route)
                context.open(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            },
            modifier = Modifier.weight(1f).heightIn(min = 56.dp),
            enabled = enabled,
        ) { Text("Google Maps") }

        OutlinedButton(
            onClick = {
                try {
                    // Every export overwrites the same file in the cache exports folder, so only
                    // the latest GPX is kept. mkdirs just returns false when the folder already
                    // exists.
                    val dir = File(context.cacheDir, "exports").apply { mkdirs() }
                    val file = File(dir, "moto-pluie.gpx")
                    val xml = Exports.gpx(route, "Trajet vers $destination")
                    file.writeText(xml)
                    // getUriForFile throws IllegalArgumentException when no provider with this
                    // authority covers the file. The catch below shows the toast in that case, as
                    // it does for a failed write.
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)

                    val send =
                        Intent(Intent.ACTION_SEND).apply {
                            type = "application/gpx+xml"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            // Without this flag the app picked in the chooser could not read the
                            // content URI it receives.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                    context.open(Intent.createChooser(send, "Partager le trajet GPX"))
                } catch (_: Exception) {
                    Toast.makeText(context, "Impossible de préparer le fichier GPX", Toast.LENGTH_LONG).show()
                }
            },
            modifier = Modifier.weight(1f).heightIn(min = 56.dp),
            enabled = enabled,
        ) { Text("GPX") }
    }
}

/**
 * Errors raised by the launch itself are handled here. The GPX catch block therefore only sees
 * failures that happen while preparing the file.
 */
private fun Context.open(intent: Intent) {
    try {
        startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(this, "Aucune appli disponible", Toast.LENGTH_LONG).show()
    } catch (_: SecurityException) {
        Toast.makeText(this, "Impossible d'ouvrir cet export", Toast.LENGTH_LONG).show()
    }
}
