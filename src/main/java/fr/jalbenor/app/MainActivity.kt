/*
 * Builds the app's dependencies and drives every screen from one Compose tree, using a page value
 * that survives recreation. Each resume rereads ride health to decide whether to flag a killed
 * ride and whether a stored session may be resumed, and it also rechecks for updates. Install
 * confirmations posted by the update receiver are collected only while the activity is resumed,
 * and are either launched or dropped. Config deep links are passed to the access view model once
 * per intent. Ride starts go through a permission request and then build a session from the
 * current prepare state and prefs.
 */
package fr.jalbenor.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import fr.jalbenor.app.net.MotoApi
import fr.jalbenor.app.net.makeRainSource
import fr.jalbenor.app.plan.CurrentPosition
import fr.jalbenor.app.plan.Geocoder
import fr.jalbenor.app.plan.PlanRepository
import fr.jalbenor.app.ride.RideHealthStore
import fr.jalbenor.app.ride.RideService
import fr.jalbenor.app.ride.RideSession
import fr.jalbenor.app.ride.RideSessionStore
import fr.jalbenor.app.ride.RideState
import fr.jalbenor.app.ride.RideStatus
import fr.jalbenor.app.ride.isResumable
import fr.jalbenor.app.ride.rideSessionForSelection
import fr.jalbenor.app.settings.SettingsStore
import fr.jalbenor.app.setup.BatterySetup
import fr.jalbenor.app.ui.access.AccessScreen
import fr.jalbenor.app.ui.access.AccessViewModel
import fr.jalbenor.app.ui.map.RainLayerViewModel
import fr.jalbenor.app.ui.prepare.PrepareScreen
import fr.jalbenor.app.ui.prepare.PrepareViewModel
import fr.jalbenor.app.ui.prepare.rememberRidePermissions
import fr.jalbenor.app.ui.result.ResultScreen
import fr.jalbenor.app.ui.settings.SettingsScreen
import fr.jalbenor.app.ui.theme.DisplayModeResolver
import fr.jalbenor.app.ui.theme.Moto
import fr.jalbenor.app.ui.theme.MotoTheme
import fr.jalbenor.app.update.UpdateInstallReceiver
import fr.jalbenor.app.update.UpdateState
import fr.jalbenor.app.update.UpdateViewModel
import fr.jalbenor.core.ride.ServiceHealth
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class MainActivity : ComponentActivity() {

    /**
     * The activity cannot yet serve as a context while its fields initialise, so these
     * context-bound helpers are built on first access instead.
     */
    private val settings by lazy { SettingsStore(this) }
    private val geocoder by lazy { Geocoder(OkHttpClient()) }
    private val position by lazy { CurrentPosition(this) }

    /**
     * Compose state fields, so writes from onResume or from callbacks recompose the prepare
     * screen. killed reports a ride whose service was judged killed, and resumable holds a stored
     * session only when it may be restarted.
     */
    private var killed by mutableStateOf(false)
    private var resumable by mutableStateOf<RideSession?>(null)

    private val accessVm: AccessViewModel by viewModels {
        viewModelFactory {
            initializer {
                // The key check builds its own MotoApi around the config under test, not the
                // stored settings.access, so a candidate key can be checked before it is saved.
                AccessViewModel(
                    settings,
                    BuildConfig.DEFAULT_SERVER_URL,
                ) { config -> MotoApi { config }.checkKey() }
            }
        }
    }

    private val rainVm: RainLayerViewModel by viewModels {
        viewModelFactory {
            initializer {
                // A lambda is passed rather than the access value itself, so the source sees
                // whatever access is current when it calls it.
                RainLayerViewModel(makeRainSource(applicationContext) { settings.access })
            }
        }
    }

    private val prepareVm: PrepareViewModel by viewModels {
        viewModelFactory {
            initializer {
                // The repository gets an API that reads settings.access lazily, plus the app's
                // private files directory.
                PrepareViewModel(
                    PlanRepository(MotoApi { settings.access }, filesDir),
                    settings,
                )
            }
        }
    }

    /**
     * Uses the default factory, so no dependencies are passed from here.
     */
    private val updateVm: UpdateViewModel by viewModels()

    override fun onResume() {
        super.onResume()
        // Reprise après l'écran d'autorisation ; sinon, simple vérification
        // des mises à jour.
        if (!updateVm.resumeAfterPermission(::startActivity)) {
            // Runs only when resumeAfterPermission returns false, meaning it did not take over
            // this resume.
            updateVm.check()
        }
        // Au retour au premier plan, on relit la santé du trajet. Une session
        // enregistrée n'est reprenable que si le service ne tourne plus.
        val health = RideHealthStore(this)
        // killed is derived from the stored active flag, the last heartbeat, whether the service
        // is live in this process, and the current time.
        killed = ServiceHealth.wasKilled(
            health.rideActive, health.lastHeartbeat, RideService.running, Instant.now(),
        )
        // While the service runs there is nothing to resume, so the value is null. Otherwise the
        // saved session is loaded and kept only if isResumable accepts its heartbeat age; a
        // missing session also gives null.
        resumable = if (RideService.running) null else RideSessionStore(filesDir).load()
            ?.takeIf { isResumable(it, health.lastHeartbeat, Instant.now()) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // La confirmation système d'installation n'est lancée qu'au premier
        // plan ; pendant un trajet, ou hors installation, elle est abandonnée
        // (`dropConfirmation`).
        lifecycleScope.launch {
            // Collection is cancelled below RESUMED and restarted on resume. Because the flow
            // holds its value, a confirmation posted in the background is handled on the next
            // resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                UpdateInstallReceiver.confirmation.collect { confirmation ->
                    if (confirmation != null) {
                        // The value is cleared before acting so each confirmation is consumed
                        // once. The null this re-emits is then ignored by the check above.
                        UpdateInstallReceiver.confirmation.value = null
                        // The confirmation is dropped during a ride or when the update state is
                        // not Installing. It is launched only when neither holds.
                        if (UpdateViewModel.rideActive() ||
                            updateVm.state.value != UpdateState.Installing
                        ) {
                            updateVm.dropConfirmation(confirmation.sessionId)
                        } else {
                            try {
                                startActivity(confirmation.intent)
                            } catch (e: Exception) {
                                // Any exception from launching, not only a missing activity, is
                                // reported to the view model as a failed confirmation.
                                updateVm.installConfirmationFailed()
                            }
                        }
                    }
                }
            }
        }
        // Only on a fresh creation, so a recreated activity does not process the launching link
        // again.
        if (savedInstanceState == null) handleLink(intent)
        updateVm.check()
        setContent {
            // Navigation d'écran gérée localement — `rememberSaveable`
            // plutôt que `remember` pour survivre à la rotation.
            var screen by rememberSaveable { mutableStateOf(Page.PREPARE) }
            // Saveable too, so a pending error dialog survives rotation.
            var error by rememberSaveable { mutableStateOf<String?>(null) }
            val access by accessVm.state.collectAsStateWithLifecycle()
            val prefs by settings.prefs.collectAsStateWithLifecycle()
            // Thème jour/nuit : recalculé au changement de réglage puis
            // toutes les minutes, d'après la dernière position connue.
            var night by remember {
                // Computed synchronously so the first frame already uses the right palette, before
                // the effect below has run.
                mutableStateOf(
                    DisplayModeResolver.isNight(
                        prefs.display,
                        RideStatus.lastPosition,
                        Instant.now(),
                    ),
                )
            }
            // Keyed on the display setting. Changing it cancels the loop and starts a new one,
            // which recomputes at once. The loop also ends when this composition leaves.
            LaunchedEffect(prefs.display) {
                while (true) {
                    night = DisplayModeResolver.isNight(
                        prefs.display,
                        RideStatus.lastPosition,
                        Instant.now(),
                    )
                    // The value is in milliseconds, so 60_000 gives the once-a-minute recheck.
                    delay(60_000)
                }
            }
            MotoTheme(night = night, size = prefs.buttonSize) {
                // Le fond de la fenêtre et les barres système suivent la palette.
                val view = LocalView.current
                val background = Moto.colors.background
                // SideEffect runs after every successful recomposition, so the window follows each
                // palette change, including day/night switches.
                SideEffect {
                    window.setBackgroundDrawable(ColorDrawable(background.toArgb()))
                    window.navigationBarColor = background.toArgb()
                    window.statusBarColor = background.toArgb()
                    // Disabled so the system adds no contrast scrim over the custom navigation bar
                    // colour.
                    window.isNavigationBarContrastEnforced = false
                    // Icônes des barres claires la nuit, sombres le jour.
                    val insets = WindowCompat.getInsetsController(window, view)
                    insets.isAppearanceLightNavigationBars = !night
                    insets.isAppearanceLightStatusBars = !night
                }
                // The access screen wins whenever access is unconfigured or a change is pending,
                // whatever the page. For example, with configured false and screen SETTINGS, the
                // access screen is still shown.
                if (!access.configured || access.pending != null || screen == Page.ACCESS) {
                    // Retour vers les réglages seulement si l'accès est
                    // déjà configuré.
                    BackHandler(
                        enabled = access.configured && access.pending == null,
                    ) { screen = Page.SETTINGS }
                    AccessScreen(accessVm, access)
                } else when (screen) {
                    Page.SETTINGS -> {
                        // Both back paths refresh the prepare view model's settings, so edits made
                        // here take effect on return.
                        BackHandler {
                            prepareVm.refreshSettings()
                            screen = Page.PREPARE
                        }
                        SettingsScreen(
                            settings,
                            onBack = {
                                prepareVm.refreshSettings()
                                screen = Page.PREPARE
                            },
                            onOpenConnection = { screen = Page.ACCESS },
                            onOpenHint = {
                                // Aide : mode manuel ouvert directement.
                                accessVm.showManual()
                                screen = Page.ACCESS
                            },
                            updateVm = updateVm,
                            onInstall = {
                                updateVm.install(::startActivity)
                            },
                        )
                    }
                    else -> {
                        // Only the PREPARE and RESULT pages reach this branch, since ACCESS is
                        // handled above.
                        val rideState by RideStatus.state.collectAsState()
                        // Demande les autorisations puis lance le trajet ;
                        // un refus s'affiche comme erreur.
                        val requestRide = rememberRidePermissions(
                            activity = this@MainActivity,
                            onReady = { simulate ->
                                val session = rideSessionForSelection(
                                    prepareVm.state.value,
                                    settings.prefs.value,
                                    Instant.now(),
                                )
                                if (session != null) {
                                    // Before a new start, the stored active flag and the killed
                                    // banner are reset, so the old ride's health does not carry
                                    // over.
                                    RideHealthStore(this@MainActivity)
                                        .rideActive = false
                                    killed = false
                                    // start returns false when it cannot launch, and that case is
                                    // shown as the missing-Waze error. A null session starts
                                    // nothing and shows no message.
                                    if (!RideService.start(
                                            this@MainActivity, session, simulate,
                                        )
                                    ) {
                                        error = "Waze n'est pas installé"
                                    }
                                }
                            },
                            onError = { error = it },
                        )
                        if (screen == Page.RESULT) {
                            BackHandler { screen = Page.PREPARE }
                            ResultScreen(
                                vm = prepareVm,
                                onBack = { screen = Page.PREPARE },
                                onStart = requestRide,
                            )
                        } else {
                            PrepareScreen(
                                vm = prepareVm,
                                geocoder = geocoder,
                                position = position,
                                night = night,
                                killed = killed,
                                resumable = resumable,
                                onResumeRide = {
                                    val session = resumable
                                    if (session != null) {
                                        // Both values are cleared first, so the banner disappears
                                        // even if the start then fails.
                                        killed = false
                                        resumable = null
                                        // Reprise de la session enregistrée
                                        // avec un nouvel horodatage.
                                        val prolonged = session.copy(
                                            startedAt = Instant.now().toString(),
                                        )
                                        if (!RideService.start(
                                                this@MainActivity, prolonged,
                                            )
                                        ) {
                                            error = "Waze n'est pas installé"
                                        }
                                    } else {
                                        // Aucune session à reprendre : on
                                        // propose le réglage de batterie.
                                        killed = false
                                        // With no session left, the flag is cleared and the
                                        // battery optimisation settings are opened instead.
                                        RideHealthStore(this@MainActivity)
                                            .rideActive = false
                                        try {
                                            startActivity(
                                                BatterySetup(this@MainActivity)
                                                    .settingsIntent(),
                                            )
                                        } catch (e: ActivityNotFoundException) {
                                            // Écran absent sur ce téléphone.
                                            toastUnavailable()
                                        }
                                    }
                                },
                                onAbandon = {
                                    RideService.stop(this@MainActivity)
                                    killed = false
                                    resumable = null
                                },
                                onSettings = { screen = Page.SETTINGS },
                                onStart = requestRide,
                                onResult = { screen = Page.RESULT },
                                onChangeKey = {
                                    // Aide ouverte directement au mode manuel.
                                    accessVm.showManual()
                                    screen = Page.ACCESS
                                },
                                rain = rainVm.model,
                                updateVm = updateVm,
                                onInstallUpdate = {
                                    updateVm.install(::startActivity)
                                },
                            )
                        }
                        // Erreur locale, sinon erreur du trajet en cours.
                        val message = error ?: (rideState as? RideState.Error)?.message
                        // A local error takes priority. For example, with error null and rideState
                        // Error("x"), the dialog shows "x". Dismissing clears both sources, so
                        // neither message comes back.
                        message?.let {
                            AlertDialog(
                                onDismissRequest = { error = null; RideStatus.clearError() },
                                confirmButton = {
                                    TextButton(onClick = {
                                        error = null; RideStatus.clearError()
                                    }) { Text("OK") }
                                },
                                title = { Text(stringResource(R.string.app_name)) },
                                text = { Text(it) },
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Links arriving at a running activity go through the same single-use handling as the
        // launching intent.
        handleLink(intent)
    }

    /** Traite un lien `jalbenor://config`. */
    private fun handleLink(intent: Intent?) {
        // An intent with no data returns early and leaves the current intent untouched.
        val link = intent?.data?.toString() ?: return
        // The stored intent is replaced, so a later getIntent or recreation cannot deliver the
        // same link again.
        setIntent(Intent()) // le lien n'est pris qu'une fois
        // Links under any other prefix are consumed by the line above but otherwise ignored.
        if (link.startsWith("jalbenor://config")) accessVm.onLink(link)
    }

    private fun toastUnavailable() {
        // Shown when the battery settings screen cannot be opened on this device.
        Toast.makeText(
            this,
            "Impossible d'ouvrir cet écran sur ce téléphone",
            Toast.LENGTH_LONG,
        ).show()
    }

    /**
     * The pages are an enum, and enums are serializable, which lets rememberSaveable store the
     * current page in the saved-state Bundle.
     */
    private enum class Page { PREPARE, SETTINGS, ACCESS, RESULT }
}
