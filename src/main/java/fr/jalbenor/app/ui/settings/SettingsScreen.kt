package fr.jalbenor.app.ui.settings

import androidx.compose.runtime.Composable
import fr.jalbenor.app.settings.RiderPrefs
import fr.jalbenor.app.settings.SettingsStore
import fr.jalbenor.app.update.UpdateViewModel

/** Écran des réglages : préférences du pilote, accès au serveur, mises à jour. */
@Composable
fun SettingsScreen(
    settings: SettingsStore,
    onBack: () -> Unit,
    onOpenConnection: () -> Unit,
    onOpenHint: () -> Unit,
    updateVm: UpdateViewModel? = null,
    onInstall: () -> Unit = {},
): Unit = TODO("[settings]")

@Composable
internal fun SettingsContent(
    prefs: RiderPrefs,
    server: String,
    keyLabel: String,
    onBack: () -> Unit,
    onOpenConnection: () -> Unit,
    onOpenHint: () -> Unit,
    onChange: (RiderPrefs) -> Unit,
): Unit = TODO("[settings]")
