/*
 * Renders the access setup screen, drawing everything from the AccessUiState passed in and sending
 * every user action to AccessViewModel. When state.pending is set, a confirmation layout is shown
 * instead of the normal one, and the Surface content returns early. Otherwise the screen offers a
 * QR scan, an optional manual server-and-key form, and shared progress and error lines. A scanner
 * launcher passes scanned text to vm.onLink, or calls vm.onScanCancelled when nothing comes back.
 * While state.checking is true, every button and field on both layouts is disabled, so a check in
 * progress cannot be started again.
 */
package fr.jalbenor.app.ui.access

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import fr.jalbenor.app.ui.theme.Moto
import java.net.URI

@Composable
fun AccessScreen(vm: AccessViewModel, state: AccessUiState) {
    // The launcher is registered before the pending branch, so it is created on every composition
    // whichever layout is shown. The callback receives the scanner result once the scan activity
    // closes.
    val scanLauncher = rememberLauncherForActivityResult(
        ScanContract(),
    ) { result ->
        val contents = result.contents
        // A null result.contents means the scanner closed without reading a code. That case is
        // reported as a cancellation, not passed on as a link.
        if (contents != null) vm.onLink(contents) else vm.onScanCancelled()
    }
    // This shape is shared by every button in both layouts, so their corners match.
    val shape = RoundedCornerShape(Moto.dimens.cornerRadius)
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Moto.colors.background,
    ) {
        // Un lien est en attente : confirmation avant de remplacer l'accès actuel.
        state.pending?.let { pending ->
            Column(
                modifier = Modifier
                    .systemBarsPadding()
                    .padding(Moto.dimens.screenPadding * 1.5f),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text("Moto-Pluie", style = Moto.type.screenTitle, color = Moto.colors.text)
                Text(
                    "Remplacer ton accès actuel par celui de ce lien ?",
                    style = Moto.type.body,
                    color = Moto.colors.text,
                )
                val host = runCatching { URI(pending.serverUrl).host }.getOrNull() ?: pending.serverUrl
                Text(host, style = Moto.type.bigNumber, color = Moto.colors.textSecondary)
                // Replace calls vm.confirmReplace. Both buttons are disabled while state.checking
                // is true, so the replacement cannot be confirmed or cancelled mid-check.
                Button(
                    onClick = vm::confirmReplace,
                    enabled = !state.checking,
                    shape = shape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Moto.colors.accent,
                        contentColor = Moto.colors.onAccent,
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(Moto.dimens.primaryButton),
                ) { Text("Remplacer") }
                OutlinedButton(
                    onClick = vm::cancelReplace,
                    enabled = !state.checking,
                    shape = shape,
                    border = BorderStroke(1.dp, Moto.colors.outline),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(Moto.dimens.secondaryButton),
                ) { Text("Annuler") }
                // This progress line and the error line below repeat those of the normal layout.
                // They must be repeated because the early return skips that layout.
                if (state.checking) {
                    Text("Vérification…", style = Moto.type.secondary, color = Moto.colors.textSecondary)
                }
                state.error?.let { Text(it, style = Moto.type.body, color = Moto.colors.accentText) }
            }
            // Ends the Surface content lambda here, so the scan and manual column below is not
            // composed while a link awaits confirmation.
            return@Surface
        }
        // Unlike the confirmation layout, this column scrolls vertically. The expanded manual form
        // and an error message can then still be reached on short screens.
        Column(
            modifier = Modifier
                .systemBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(Moto.dimens.screenPadding * 1.5f),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Moto-Pluie", style = Moto.type.screenTitle, color = Moto.colors.text)
            Text(
                "Demande ton QR code d'accès à Lucien.",
                style = Moto.type.body,
                color = Moto.colors.textSecondary,
            )
            // Action principale : scanner le QR d'accès (caméra). Le résultat arrive dans onLink
            // via le launcher ci-dessus.
            Button(
                onClick = {
                    scanLauncher.launch(
                        ScanOptions().apply {
                            // Limits the scanner to QR codes, locks its orientation, sets the
                            // viewfinder prompt and turns off the beep.
                            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            setOrientationLocked(true)
                            setPrompt("Place le QR code dans le cadre")
                            setBeepEnabled(false)
                        },
                    )
                },
                enabled = !state.checking,
                shape = shape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Moto.colors.accent,
                    contentColor = Moto.colors.onAccent,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(Moto.dimens.primaryButton),
            ) { Text("Scanner le QR d’accès") }
            // Repli manuel (serveur + clé).
            OutlinedButton(
                onClick = vm::showManual,
                enabled = !state.checking,
                shape = shape,
                border = BorderStroke(1.dp, Moto.colors.outline),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(Moto.dimens.secondaryButton),
            ) { Text("Saisir les paramètres manuellement") }
            // The manual fields appear only once state.manual is true. Their text comes from
            // state.server and state.key, and each keystroke goes through onServerChange or
            // onKeyChange. The fields therefore show exactly what the view model holds.
            if (state.manual) {
                OutlinedTextField(
                    value = state.server,
                    onValueChange = vm::onServerChange,
                    label = { Text("Serveur (URL tunnel)") },
                    singleLine = true,
                    enabled = !state.checking,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The key is masked on screen and uses a password keyboard. The masking only
                // changes how the text is drawn; state.key keeps the typed characters.
                OutlinedTextField(
                    value = state.key,
                    onValueChange = vm::onKeyChange,
                    label = { Text("Clé d’accès") },
                    singleLine = true,
                    enabled = !state.checking,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(),
                )
                // Valider hands off to vm.submitManual. No check of the server or key is done on
                // this screen.
                Button(
                    onClick = vm::submitManual,
                    enabled = !state.checking,
                    shape = shape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Moto.colors.accent,
                        contentColor = Moto.colors.onAccent,
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(Moto.dimens.primaryButton),
                ) { Text("Valider") }
            }
            if (state.checking) {
                Text("Vérification…", style = Moto.type.secondary, color = Moto.colors.textSecondary)
            }
            // The error text appears at the bottom whenever state.error is non-null, below the
            // progress line if a check is also running.
            state.error?.let { Text(it, style = Moto.type.body, color = Moto.colors.accentText) }
        }
    }
}
