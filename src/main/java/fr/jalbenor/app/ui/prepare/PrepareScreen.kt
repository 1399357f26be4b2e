package fr.jalbenor.app.ui.prepare

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Same pattern as the other labels here: one shared instance with a RowScope receiver, so it can
 * go straight into a button's content.
 */
private val changeKeyLabel: @Composable RowScope.() -> Unit = { Text("Changer la clé") }

private val retryAgainLabel: @Composable RowScope.() -> Unit = { Text("Réessayer") }

private val settingsLabel: @Composable RowScope.() -> Unit = { Text("⚙ Réglages") }

private val abandonLabel: @Composable RowScope.() -> Unit = { Text("Abandonner") }

private val retryLabel: @Composable RowScope.() -> Unit = { Text("Réessayer") }

private val stopTripLabel: @Composable RowScope.() -> Unit = { Text("Arrêter le trajet") }
