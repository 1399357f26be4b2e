package fr.jalbenor.app.ui.prepare

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Kept as top-level values so each recomposition passes the same lambda instance. The RowScope
 * receiver matches the content slot of Material3 buttons.
 */
private val gpxFileLabel: @Composable RowScope.() -> Unit = { Text("Fichier GPX") }

private val googleMapsLabel: @Composable RowScope.() -> Unit = { Text("Google Maps") }
