/*
 * Shows an update panel whose content follows the current UpdateState, turning each state into a
 * status text and buttons that call the caller's callbacks. The composable only reads the state;
 * the caller owns it and changes it through those callbacks. showResult also makes Checking and
 * UpToDate visible and hides the "Plus tard" button. Byte counts are shown through mb.
 */
package fr.jalbenor.app.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.jalbenor.app.ui.theme.Moto
import java.util.Locale

@Composable
fun UpdateControls(
    state: UpdateState,
    onDownload: () -> Unit,
    onLater: () -> Unit,
    onCancel: () -> Unit,
    onInstall: () -> Unit,
    showResult: Boolean = false,
) {
    // Idle is never shown; Checking and UpToDate only when showResult is set
    val visible = state is UpdateState.Available || state is UpdateState.Downloading ||
        state is UpdateState.ReadyToInstall || state is UpdateState.Error ||
        state is UpdateState.Verifying || state is UpdateState.Installing ||
        (showResult && (state is UpdateState.Checking || state is UpdateState.UpToDate))
    // Returning before the Column emits nothing, so hidden states take no space in the layout.
    if (!visible) return
    val c = Moto.colors
    Column(
        Modifier.fillMaxWidth().background(c.surface, RoundedCornerShape(14.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        when (state) {
            UpdateState.Checking -> Text("Recherche en cours…", color = c.text, style = Moto.type.body)
            UpdateState.UpToDate -> Text("À jour", color = c.text, style = Moto.type.body)
            is UpdateState.Error -> {
                Text(state.message, color = c.text, style = Moto.type.body)
                // Closing an error goes through onLater, the same callback used to postpone an
                // update.
                TextButton(onClick = onLater) { Text("Fermer") }
            }
            is UpdateState.Available -> {
                state.message?.let { Text(it, color = c.text, style = Moto.type.body) }
                Text("Nouvelle version ${state.info.version} disponible", color = c.text, style = Moto.type.body)
                // Release notes are cut to one line with an ellipsis, so long notes do not grow
                // the panel.
                Text(state.info.notes, color = c.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = Moto.type.secondary)
                Row(verticalAlignment = Alignment.Top) {
                    TextButton(onClick = onDownload, modifier = Modifier.heightIn(min = 52.dp)) { Text("Télécharger") }
                    // When showResult is set, only the download button is offered.
                    if (!showResult) TextButton(onClick = onLater, modifier = Modifier.heightIn(min = 52.dp)) { Text("Plus tard") }
                }
            }
            is UpdateState.Downloading -> {
                Text("Téléchargement : ${mb(state.downloaded)} / ${mb(state.total)} Mo", color = c.text, style = Moto.type.body)
                // Keying remember on state rebuilds the lambda for each new Downloading value.
                // coerceAtLeast(1) avoids dividing by zero when total is 0. The clamp keeps the
                // bar within 0 to 1 if downloaded exceeds total. For example, 5 MiB of 10 MiB
                // gives 0.5.
                val frac = remember(state) { { (state.downloaded.toFloat() / state.total.coerceAtLeast(1).toFloat()).coerceIn(0f, 1f) } }
                LinearProgressIndicator(progress = frac, modifier = Modifier.fillMaxWidth())
                TextButton(onClick = onCancel) { Text("Annuler") }
            }
            UpdateState.Verifying -> Text("Vérification de l'APK…", color = c.text, style = Moto.type.body)
            is UpdateState.ReadyToInstall -> {
                state.message?.let { Text(it, color = c.text, style = Moto.type.body) }
                TextButton(onClick = onInstall) { Text("Installer") }
            }
            // The close button here calls onCancel, not onLater.
            UpdateState.Installing -> { Text("Installation en cours…", color = c.text, style = Moto.type.body); TextButton(onClick = onCancel) { Text("Fermer") } }
            // Idle never reaches this branch, because visible is false for it.
            UpdateState.Idle -> Unit
        }
    }
}

/**
 * Divides by 1,048,576 (bytes per MiB) and uses the French locale, so 1_572_864 bytes shows as
 * "1,5".
 */
private fun mb(b: Long) = String.format(Locale.FRANCE, "%.1f", b / 1_048_576.0)
