package fr.jalbenor.app.ui.prepare

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * No receiver, so it fits plain slots such as a dialog's title or text rather than a button row.
 */
private val overlayPermissionText: @Composable () -> Unit =
    { Text("Autoriser l'affichage par-dessus les autres applis") }

/**
 * The string is built by concatenation at compile time and rendered as a single Text.
 */
private val wazeWarningText: @Composable () -> Unit = {
    Text(
        "Sans cette autorisation, Waze ne pourra pas changer d'étape tout seul " +
            "et la bulle d'information ne s'affichera pas.",
    )
}

private val allowLabel: @Composable RowScope.() -> Unit = { Text("Autoriser") }

private val continueWithoutLabel: @Composable RowScope.() -> Unit = { Text("Continuer sans") }
