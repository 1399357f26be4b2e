/*
 * Defines two preview composables that each call SettingsContent with default RiderPrefs, a fixed
 * URL, a fixed key label and four empty callbacks, so no interaction changes any state.
 */
package fr.jalbenor.app.ui.settings

import androidx.compose.runtime.Composable
import fr.jalbenor.app.settings.RiderPrefs

// Contenus d'aperçu de l'écran de réglages, avec des préférences par défaut.
internal val settingsPreviewContent: @Composable () -> Unit = {
    SettingsContent(
        RiderPrefs(),
        "https://preview.example",
        "Clé enregistrée · …a3f2",
        {},
        {},
        {},
        {},
    )
}
/**
 * Passes exactly the same arguments as settingsPreviewContent, so both previews render identical
 * content.
 */
internal val settingsPreviewContentAlt: @Composable () -> Unit = {
    SettingsContent(
        RiderPrefs(),
        "https://preview.example",
        "Clé enregistrée · …a3f2",
        {},
        {},
        {},
        {},
    )
}
