/*
 * Builds the settings screen. SettingsScreen collects the rider prefs from the store's flow, the
 * update state from an optional view model, and the access config, which it re-reads on each
 * resume. It hands these to SettingsContent as plain values and callbacks. SettingsContent keeps
 * no state: each edit becomes a whole new RiderPrefs copy passed to onChange, and the screen
 * changes only once the store publishes new prefs. Section, Toggle and Choice give titled cards,
 * full-row switches and marked choices, each with a 52 dp minimum touch height.
 */
package fr.jalbenor.app.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.jalbenor.app.BuildConfig
import fr.jalbenor.app.settings.DisplayMode
import fr.jalbenor.app.settings.RiderPrefs
import fr.jalbenor.app.settings.SettingsStore
import fr.jalbenor.app.ui.prepare.DetourCard
import fr.jalbenor.app.ui.prepare.DetourUnit
import fr.jalbenor.app.ui.theme.ButtonSize
import fr.jalbenor.app.ui.theme.Moto
import fr.jalbenor.app.update.UpdateControls
import fr.jalbenor.app.update.UpdateState
import fr.jalbenor.app.update.UpdateViewModel
import fr.jalbenor.core.planner.RainTolerance
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow

/** Écran des réglages : préférences du pilote, accès au serveur, mises à jour. */
@Composable
fun SettingsScreen(
    settings: SettingsStore,
    onBack: () -> Unit,
    onOpenConnection: () -> Unit,
    onOpenHint: () -> Unit,
    updateVm: UpdateViewModel? = null,
    onInstall: () -> Unit = {},
) {
    // Lifecycle-aware collection: values are gathered only while the screen is at least STARTED,
    // so a hidden screen does not recompose on store changes.
    val prefs by settings.prefs.collectAsStateWithLifecycle()
    // Sans ViewModel de mise à jour, un état inerte.
    val updateState by (updateVm?.state
        ?: remember { MutableStateFlow<UpdateState>(UpdateState.Idle) })
        .collectAsStateWithLifecycle()
    // L'accès n'est pas un flux : relu à chaque retour au premier plan.
    var access by remember { mutableStateOf(settings.access) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a new owner drops the old observer and registers a fresh one.
    // onDispose removes the observer, so the store is no longer read once the screen leaves
    // composition.
    DisposableEffect(lifecycle) {
        // Only ON_RESUME triggers a re-read. Other lifecycle events leave the shown access as it
        // was.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) access = settings.access
        }
        // A lifecycle that is already resumed replays its events up to the current state to a new
        // observer, so access is also read again at once here.
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    val c = Moto.colors
    // Modifier order matters. The background is drawn before systemBarsPadding, so it fills the
    // area under the system bars. Padding comes after verticalScroll, so it scrolls with the
    // content instead of framing a fixed viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.background)
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(Moto.dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The strings are built here so SettingsContent sees no AccessConfig. For example, a key
        // ending in "9f3a" gives "Clé enregistrée · …9f3a". A key of four characters or fewer is
        // shown whole, because takeLast returns the entire string.
        SettingsContent(
            prefs,
            access?.serverUrl ?: "Aucun serveur",
            // Seuls les 4 derniers caractères de la clé sont montrés.
            access?.let { "Clé enregistrée · …${it.apiKey.takeLast(4)}" } ?: "Aucune clé enregistrée",
            onBack,
            onOpenConnection,
            onOpenHint,
            // Le magasin borne la valeur (`RiderPrefs.coerced`) avant de la publier et de l'écrire.
            onChange = { next -> settings.update { next } },
        )
        // Kept out of SettingsContent, so that function needs only plain values and no view model
        // or BuildConfig.
        Section("Application") {
            Text("Version ${BuildConfig.VERSION_NAME}", color = c.textSecondary, style = Moto.type.secondary)
            // Without a view model this button does nothing, and the inert Idle flow above keeps
            // UpdateControls showing its idle state.
            OutlinedButton(
                onClick = { updateVm?.check(manual = true) },
                shape = RoundedCornerShape(Moto.dimens.cornerRadius),
                border = BorderStroke(1.dp, c.outline),
                modifier = Modifier.fillMaxWidth().height(Moto.dimens.secondaryButton),
            ) { Text("Rechercher une mise à jour", color = c.text) }
            // Résultat affiché, y compris « À jour » après une recherche manuelle.
            UpdateControls(
                state = updateState,
                onDownload = { updateVm?.download() },
                onLater = { updateVm?.later() },
                onCancel = { updateVm?.cancel() },
                onInstall = onInstall,
                showResult = true,
            )
        }
    }
}

/**
 * Stateless body of the screen. Every control builds its next value from the prefs passed in, via
 * copy, and calls onChange. Nothing is changed locally, so a control whose change the store
 * rejects or bounds shows the store's value on the next composition.
 */
@Composable
internal fun SettingsContent(
    prefs: RiderPrefs,
    server: String,
    keyLabel: String,
    onBack: () -> Unit,
    onOpenConnection: () -> Unit,
    onOpenHint: () -> Unit,
    onChange: (RiderPrefs) -> Unit,
) {
    val c = Moto.colors
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // En-tête.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The 52 dp minimum height recurs on every tappable element in this file, so targets
            // stay large whatever ButtonSize is chosen.
            TextButton(onClick = onBack, modifier = Modifier.heightIn(min = 52.dp)) { Text("← Retour") }
            Text("Réglages", color = c.text, style = Moto.type.screenTitle)
        }
        // Détour par défaut : 50 % au plus en temps, 100 % en km.
        DetourCard(
            value = prefs.maxDetourPct,
            unit = prefs.detourUnit,
            maxPct = if (prefs.detourUnit == DetourUnit.KM) 100 else 50,
            optimalMarker = null,
            summary = null,
            loss = null,
            onFinished = { onChange(prefs.copy(maxDetourPct = it)) },
            onUnit = { onChange(prefs.copy(detourUnit = it)) },
        )
        // Section for how routes are chosen. Each control here changes exactly one RiderPrefs
        // field.
        Section("Itinéraire") {
            Choice(
                "Tolérance à la pluie",
                listOf(RainTolerance.STRICT to "Stricte", RainTolerance.NORMAL to "Moyenne", RainTolerance.RELAXED to "Souple"),
                prefs.tolerance,
            ) { onChange(prefs.copy(tolerance = it)) }
            // Locale.FRANCE gives a decimal comma and one decimal place: a threshold of 0.5 shows
            // as "0,5 mm/h". The value follows the tolerance now selected.
            Text(
                "Pluie comptée dès ${String.format(Locale.FRANCE, "%.1f", prefs.tolerance.rainThresholdMmH)} mm/h",
                color = c.textSecondary,
                style = Moto.type.secondary,
            )
            // Toggles write on every tap. Unlike the slider below, there is no local state to wait
            // on.
            Toggle("Éviter les autoroutes", prefs.avoidMotorways) { onChange(prefs.copy(avoidMotorways = it)) }
            Toggle("Éviter les péages", prefs.avoidTolls) { onChange(prefs.copy(avoidTolls = it)) }
            // Keyed on the value so a new value from the store resets the drag state; the store
            // hears once, on release.
            var curviness by remember(prefs.curviness) { mutableFloatStateOf(prefs.curviness.toFloat()) }
            // Label row showing the local drag value, so the percentage moves with the finger
            // before the store is told.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Routes sinueuses", color = c.text, style = Moto.type.body)
                // The 0..1 value is shown as a percentage: 0.3 gives "30 %".
                Text("${(curviness * 100).roundToInt()} %", color = c.accentText, style = Moto.type.body)
            }
            // steps = 9 leaves 11 stops over 0..1 (0, 0.1, … 1.0). onValueChange only moves the
            // local state. onValueChangeFinished sends that value once, so a drag produces a
            // single store write.
            Slider(
                value = curviness,
                onValueChange = { curviness = it },
                valueRange = 0f..1f,
                steps = 9,
                onValueChangeFinished = { onChange(prefs.copy(curviness = curviness.toDouble())) },
                colors = SliderDefaults.colors(thumbColor = c.accent, activeTrackColor = c.accent),
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            )
            // Attente à l'abri par pas de 5 min, de 5 à 60 min.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Attente à l'abri", color = c.text, style = Moto.type.body, modifier = Modifier.weight(1f))
                // No bound is applied here. At 5 min a press sends 0, and the number shown
                // afterwards is whatever the store publishes back.
                TextButton(
                    onClick = { onChange(prefs.copy(maxShelterWaitMin = prefs.maxShelterWaitMin - 5)) },
                    modifier = Modifier.heightIn(min = 52.dp),
                ) { Text("−", style = Moto.type.verdict) }
                // Reads prefs, not a local copy, so it always reflects the value the store kept
                // after coercion.
                Text("${prefs.maxShelterWaitMin} min max", color = c.accentText, style = Moto.type.body)
                TextButton(
                    onClick = { onChange(prefs.copy(maxShelterWaitMin = prefs.maxShelterWaitMin + 5)) },
                    modifier = Modifier.heightIn(min = 52.dp),
                ) { Text("+", style = Moto.type.verdict) }
            }
        }
        // Ride-time options. Button size and display mode are stored like any other field.
        Section("Pendant le trajet") {
            Toggle("Son des alertes", prefs.sound) { onChange(prefs.copy(sound = it)) }
            Choice(
                "Taille des boutons",
                listOf(ButtonSize.NORMAL to "Normale", ButtonSize.GLOVES to "Gants"),
                prefs.buttonSize,
            ) { onChange(prefs.copy(buttonSize = it)) }
            Choice(
                "Affichage",
                listOf(DisplayMode.AUTO to "Auto", DisplayMode.DAY to "Jour", DisplayMode.NIGHT to "Nuit"),
                prefs.display,
            ) { onChange(prefs.copy(display = it)) }
        }
        // Shows the preformatted server and key texts from SettingsScreen. Changing them is left
        // to the caller through onOpenConnection and onOpenHint.
        Section("Accès") {
            Text(server, color = c.text, style = Moto.type.body)
            Text(keyLabel, color = c.textSecondary, style = Moto.type.secondary)
            OutlinedButton(
                onClick = onOpenConnection,
                shape = RoundedCornerShape(Moto.dimens.cornerRadius),
                border = BorderStroke(1.dp, c.outline),
                modifier = Modifier.fillMaxWidth().height(Moto.dimens.secondaryButton),
            ) { Text("Changer l'accès", color = c.text) }
            // Aide : la saisie manuelle du serveur et de la clé.
            TextButton(onClick = onOpenHint, modifier = Modifier.heightIn(min = 52.dp)) {
                Text("Aide : saisir l'accès à la main")
            }
        }
    }
}

/** Carte titrée, comme celle du détour. */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The background with its rounded shape comes before padding, so the fill covers the padded
    // area and the content sits 16 dp inside it.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Moto.colors.surface, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The title is the first child, so the 6 dp spacing also separates it from the content.
        Text(title, color = Moto.colors.textSecondary, style = Moto.type.secondary)
        content()
    }
}

/** Ligne entière basculable, pour viser sans peine avec des gants. */
@Composable
private fun Toggle(label: String, checked: Boolean, onChecked: (Boolean) -> Unit) {
    // toggleable on the whole row, with Role.Switch, makes any tap on the row flip the value and
    // exposes the row as one switch to accessibility services.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChecked),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Moto.colors.text, style = Moto.type.body, modifier = Modifier.weight(1f))
        // onCheckedChange = null makes the Switch display-only. Taps fall through to the row's
        // toggleable, so there is a single click target and one callback per tap.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedThumbColor = Moto.colors.onAccent, checkedTrackColor = Moto.colors.accent),
        )
    }
}

/** Choix segmenté ; l'option retenue est marquée « ● » comme l'unité du détour. */
@Composable
private fun <T> Choice(label: String, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    // The label is emitted straight into the caller's column rather than wrapped, so it takes the
    // Section's 6 dp spacing.
    Text(label, color = Moto.colors.text, style = Moto.type.body)
    Row {
        // The selection is found with equals. If selected matches no option, none is marked, and
        // picking the current option still calls onSelect.
        options.forEach { (value, text) ->
            TextButton(onClick = { onSelect(value) }, modifier = Modifier.heightIn(min = 52.dp)) {
                Text(if (value == selected) "● $text" else text)
            }
        }
    }
}
