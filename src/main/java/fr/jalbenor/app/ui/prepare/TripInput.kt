package fr.jalbenor.app.ui.prepare

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receiver: meant for button content. The placeholder and title below take no receiver.
 */
private val myLocationLabel: @Composable RowScope.() -> Unit = { Text("Ma position") }

private val searchPlaceholder: @Composable () -> Unit =
    { Text("Cherche une adresse ou une ville") }

private val closeLabel: @Composable RowScope.() -> Unit = { Text("Fermer") }

// Titre du sélecteur d'heure de départ
private val departureTimeLabel: @Composable () -> Unit = { Text("Heure de départ") }

/**
 * Passed where a slot needs a composable but nothing should be drawn.
 */
private val emptyContent: @Composable () -> Unit = {}

/**
 * The "·" separates the day from the action inside one label.
 */
private val tomorrowChooseTimeLabel: @Composable RowScope.() -> Unit =
    { Text("Demain · choisir l'heure") }

private val todayChooseTimeLabel: @Composable RowScope.() -> Unit =
    { Text("Aujourd'hui · choisir l'heure") }

private val nowLabel: @Composable RowScope.() -> Unit = { Text("Maintenant") }

private val cancelLabel: @Composable RowScope.() -> Unit = { Text("Annuler") }

private val validateLabel: @Composable RowScope.() -> Unit = { Text("Valider") }

private val chooseTimeText: @Composable () -> Unit = { Text("Choisis l'heure") }
