/*
 * Draws the Prepare screen from three sources: PrepareViewModel state, the global RideStatus flow
 * and an optional update state. From top to bottom it shows update controls, a resume banner, a
 * ride shortcut, trip input, loading skeletons, errors with retry, the result (verdict, map, rain
 * chart, departure choices), the detour card and the start actions. User actions call view-model
 * methods, and the resulting state changes recompose the screen. The rain chart and route map
 * share a cursor held here: scrubbing sets it, and lifting the finger or changing route clears it.
 * Side effects re-read the battery exemption on each resume and prefetch tiles along a newly
 * selected route.
 */
package fr.jalbenor.app.ui.prepare

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.jalbenor.app.plan.CurrentPosition
import fr.jalbenor.app.plan.Geocoder
import fr.jalbenor.app.ride.RideService
import fr.jalbenor.app.ride.RideSession
import fr.jalbenor.app.ride.RideState
import fr.jalbenor.app.ride.RideStatus
import fr.jalbenor.app.setup.BatterySetup
import fr.jalbenor.app.ui.chart.RainChart
import fr.jalbenor.app.ui.chart.RainChartModel
import fr.jalbenor.app.ui.map.MapCursor
import fr.jalbenor.app.ui.map.RainLayerModel
import fr.jalbenor.app.ui.map.RouteMap
import fr.jalbenor.app.ui.map.RoutePosition
import fr.jalbenor.app.ui.map.TilePrefetch
import fr.jalbenor.app.ui.map.routeMapHeight
import fr.jalbenor.app.ui.theme.Moto
import fr.jalbenor.app.update.UpdateControls
import fr.jalbenor.app.update.UpdateState
import fr.jalbenor.app.update.UpdateViewModel
import fr.jalbenor.core.planner.ConfidenceLevel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

private val changeKeyLabel: @Composable RowScope.() -> Unit = { Text("Changer la clé") }

private val retryAgainLabel: @Composable RowScope.() -> Unit = { Text("Réessayer") }

private val settingsLabel: @Composable RowScope.() -> Unit = { Text("⚙ Réglages") }

private val abandonLabel: @Composable RowScope.() -> Unit = { Text("Abandonner") }

private val retryLabel: @Composable RowScope.() -> Unit = { Text("Réessayer") }

private val stopTripLabel: @Composable RowScope.() -> Unit = { Text("Arrêter le trajet") }

/**
 * The zone is fixed, so the suggested departure hour is shown in Paris time whatever the device's
 * zone.
 */
private val time = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Europe/Paris"))

/**
 * Écran « Préparer » : départ/arrivée, verdict, carte du trajet, graphique
 * de pluie, réglage du détour et boutons de départ.
 */
@Composable
fun PrepareScreen(
    vm: PrepareViewModel,
    geocoder: Geocoder,
    position: CurrentPosition,
    /** Carte en thème nuit. */
    night: Boolean,
    /** Trajet interrompu à reprendre ; null s'il n'y en a pas. */
    resumable: RideSession?,
    /** L'app a été arrêtée par Android pendant un trajet. */
    killed: Boolean,
    onResumeRide: () -> Unit,
    onAbandon: () -> Unit,
    onSettings: () -> Unit,
    onStart: (Boolean) -> Unit,
    onResult: () -> Unit,
    onChangeKey: () -> Unit,
    rain: RainLayerModel? = null,
    updateVm: UpdateViewModel? = null,
    onInstallUpdate: () -> Unit = {},
) {
    // Collection pauses while the lifecycle is below STARTED, so the screen does not recompose in
    // the background.
    val state by vm.state.collectAsStateWithLifecycle()
    // This is a process-wide ride status rather than view-model state, so the ride shortcut also
    // reacts to a ride started from elsewhere.
    val rideState by RideStatus.state.collectAsStateWithLifecycle()
    // Sans ViewModel de mise à jour, un état inerte.
    val updateState by (updateVm?.state
        ?: remember { MutableStateFlow<UpdateState>(UpdateState.Idle) })
        .collectAsStateWithLifecycle()
    val c = Moto.colors
    val context = LocalContext.current

    val plan = state.plan
    val message = state.message
    val detourPct = state.detourPct
    val detourUnit = state.detourUnit

    // The value is refreshed only when plan, detourPct or detourUnit changes; other state updates
    // reuse the cached response.
    val response = remember(plan, detourPct, detourUnit) {
        state.selectedResponse
    }

    val batterySetup = remember(context) { BatterySetup(context) }
    // Seeded once here, then kept current by the lifecycle observer below.
    var batteryExempt by remember { mutableStateOf(batterySetup.isExempt) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Relu à chaque retour au premier plan.
    DisposableEffect(lifecycleOwner) {
        // The observer is removed in onDispose. Without that, a new lifecycleOwner would leave the
        // old observer attached, still writing batteryExempt.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) batteryExempt = batterySetup.isExempt
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Préchargement des tuiles le long du trajet proposé.
    val selected = response?.route
    LaunchedEffect(selected) {
        // Keyed on the route only. A later change of state.stale alone does not start a prefetch;
        // the next route change does.
        if (response != null && !state.stale) TilePrefetch.along(context, response.route)
    }

    // Position partagée entre le graphique et la carte ; `lifted` passe à
    // vrai quand le doigt quitte le graphique.
    var cursor by remember { mutableStateOf<MapCursor?>(null) }
    var lifted by remember { mutableStateOf(false) }
    // Incrémenté pour remettre le graphique à zéro.
    var chartReset by remember { mutableIntStateOf(0) }
    // snapshotFlow emits each distinct value of lifted, starting with false on the first
    // collection. Trace of a release: onRelease sets true, the collector clears the cursor and
    // writes false, that write emits false, and the else branch bumps chartReset so RainChart
    // receives a new resetKey. The first emission also takes the else branch, so chartReset
    // reaches 1 right after the screen appears.
    LaunchedEffect(Unit) {
        snapshotFlow { lifted }.collectLatest { isLifted ->
            if (isLifted) {
                cursor = null
                lifted = false
            } else {
                chartReset++
                cursor = null
            }
        }
    }
    // Nouveau trajet : plus de curseur.
    LaunchedEffect(selected) {
        // This also runs on the first composition. Writing false when lifted is already false
        // emits nothing, so a route change by itself does not bump chartReset.
        cursor = null
        lifted = false
    }

    // The Box lets LoadingPill sit above the scrolling column, so it stays visible while the
    // content is scrolled.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(c.background)
            .systemBarsPadding(),
    ) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Moto.dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Jamais pendant un trajet.
        if (!UpdateViewModel.rideActive()) {
            // Without an UpdateViewModel the safe calls make every callback a no-op, and the state
            // is the inert Idle flow remembered above.
            UpdateControls(
                state = updateState,
                onDownload = { updateVm?.download() },
                onLater = { updateVm?.later() },
                onCancel = { updateVm?.cancel() },
                onInstall = onInstallUpdate,
            )
        }

        // A session to resume takes precedence over the killed notice for both the text and the
        // first button.
        if (resumable != null || killed) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(c.surface, RoundedCornerShape(14.dp))
                    .padding(12.dp),
            ) {
                Text(
                    text = if (resumable != null) {
                        "Reprendre le trajet vers ${resumable.destinationLabel ?: "ta destination"} ?"
                    } else {
                        "Android a arrêté Moto-Pluie pendant ton trajet"
                    },
                    color = c.text,
                    style = Moto.type.body,
                )
                // The same onResumeRide callback backs both labels, so the caller decides what to
                // do when no session exists and only the battery settings are offered.
                Row {
                    // Sans trajet à reprendre, ce bouton disparaît une fois
                    // l'app exemptée des économies de batterie.
                    if (resumable != null || !batteryExempt) TextButton(
                        onClick = onResumeRide,
                        modifier = Modifier.heightIn(min = 52.dp),
                        content = { Text(if (resumable != null) "Reprendre" else "Réglages de batterie") },
                    )
                    // This button always calls onAbandon, in both banner cases.
                    TextButton(
                        onClick = onAbandon,
                        modifier = Modifier.heightIn(min = 52.dp),
                        content = { Text("Non") },
                    )
                }
            }
        }

        // Raccourci pendant la course.
        if (rideState is RideState.Running || rideState is RideState.GpsLost) Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Trajet en cours", color = c.text, style = Moto.type.body)
            // The ride service is stopped directly from here rather than through the view model.
            TextButton(
                onClick = { RideService.stop(context) },
                modifier = Modifier.heightIn(min = 52.dp),
                content = { Text("Arrêter") },
            )
        }

        // En-tête.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("MOTO-PLUIE", color = c.textSecondary, style = Moto.type.secondary)
            TextButton(
                onClick = onSettings,
                modifier = Modifier.heightIn(min = 52.dp),
                content = { Text("Réglages") },
            )
        }

        // Départ / Arrivée.
        TripInput(
            state = state,
            geocoder = geocoder,
            position = position,
            onFrom = vm::setFrom,
            onTo = vm::setTo,
            onDeparture = vm::setDeparture,
            now = vm::now,
            onDismissError = vm::clearDepartureError,
        )

        // L'heure de référence vient du VM.
        val formatAt = vm.now()
        // Ages on this screen are measured against vm.now(), read once per composition as
        // formatAt, so all age texts in one pass use the same instant.
        if (state.stale && plan != null) Text(
            text = "Hors réseau : ${planOfText(plan.receivedAt, formatAt)}",
            color = c.textSecondary,
            style = Moto.type.secondary,
        )

        // Squelette pendant le calcul.
        if (state.phase == Phase.LOADING) {
            // These empty boxes are only placeholders, 110 dp and 168 dp tall.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(110.dp)
                    .background(c.line, RoundedCornerShape(22.dp)),
            ) {}
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(168.dp)
                    .background(c.line, RoundedCornerShape(16.dp)),
            ) {}
        }

        // Erreur sans plan à montrer.
        if (message != null && response == null) {
            // Shown only while there is no response. With a kept response, the ERROR branch below
            // handles the message instead.
            Text(text = message, color = c.text, style = Moto.type.body)
            Button(
                onClick = { vm.retry() },
                modifier = Modifier.heightIn(min = 52.dp),
                content = { Text("Réessayer") },
            )
        }

        // Erreur avec un plan conservé : le plan reste affiché, grisé.
        if (state.phase == Phase.ERROR && response != null) {
            // Relies on plan being non-null whenever a response exists; the !! throws otherwise.
            val ago = planOfText(plan!!.receivedAt, formatAt)
            // A null message still yields the prefix and the age, ending in an empty tail after
            // the colon.
            Text(
                text = "Pas à jour ($ago) : ${message ?: ""}",
                color = c.textSecondary,
                style = Moto.type.secondary,
            )
            Button(
                onClick = { vm.retry() },
                modifier = Modifier.heightIn(min = 52.dp),
                content = { Text("Réessayer") },
            )
        }

        if (state.keyRefused) TextButton(
            onClick = onChangeKey,
            modifier = Modifier.heightIn(min = 52.dp),
            content = { Text("Clé refusée — changer de clé") },
        )

        // Résultat grisé quand il est hors réseau, en mise à jour ou en erreur.
        val dimmed = state.stale || state.phase == Phase.UPDATING || state.phase == Phase.ERROR
        // One alpha of 0.5 on this column dims the verdict, map and weather blocks together.
        if (response != null) Column(
            modifier = Modifier.alpha(if (dimmed) 0.5f else 1f),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            val verdict = response.report?.verdict
            VerdictBanner(
                verdict = verdict,
                weatherAvailable = response.weatherAvailable,
                staleNote = if (dimmed) {
                    // When the result is both offline and in ERROR, the offline tag wins.
                    val tag = if (state.stale) "Hors réseau" else "Pas à jour"
                    "$tag : ${planOfText(plan!!.receivedAt, formatAt)}"
                } else null,
            )
            // Phrase du verdict, seulement si elle diffère de la raison du bandeau.
            if (!dimmed && response.weatherAvailable && verdict != null
                && verdict.story != verdict.reason && verdict.story.isNotBlank()
            ) Text(
                text = verdict.story,
                color = c.text,
                style = Moto.type.body,
            )

            // The cursor is passed as a lambda, so the state is read only where RouteMap calls it.
            // Scrubbing then does not need to recompose this screen body.
            RouteMap(
                response = response,
                night = night,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(routeMapHeight()),
                cursorRef = { cursor },
                interactive = !state.loading,
                rain = rain,
                onOpenFull = onResult,
            )

            // Les blocs météo ne réagissent pas aux appuis pendant le calcul.
            Column(
                modifier = Modifier.blockTapsWhile(state.loading),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                if (response.weatherAvailable) {
                    val report = response.report
                    val profile = report?.profile
                    // The chart card needs both a report and a profile. Without them, only the
                    // departure strip and the shift suggestion below can still appear.
                    if (report != null && profile != null) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(c.surface, RoundedCornerShape(16.dp))
                                .padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text("La pluie à l'heure où tu passes", color = c.text, style = Moto.type.body)
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Uses the duration helper, so a direct trip of 95 minutes reads
                                // "1 h 35".
                                Legend("Direct · ${duration(report.directDurationMin)}", c.rainText)
                                Legend("Proposé · ${duration(response.durationMin)}", c.accentText)
                            }
                            // Fallback order: the chosen departure, then the plan's reception
                            // time, then the current instant. In the last case the key differs on
                            // each recomposition, so the chart model is rebuilt each time.
                            val departure = state.departure ?: plan?.receivedAt ?: Instant.now()
                            val chartModel = remember(profile, departure) {
                                RainChartModel(profile, departure)
                            }
                            // Each scrub converts the proposed and direct km readings into
                            // positions on their own routes. The cursor becomes null only when
                            // neither reading maps to a position.
                            RainChart(
                                model = chartModel,
                                modifier = Modifier.fillMaxWidth(),
                                // La lecture place le curseur sur les deux tracés.
                                onScrub = { read ->
                                    lifted = false
                                    val mine = read.proposedKm?.let { RoutePosition.at(response.route, it) }
                                    val direct = read.directKm?.let { RoutePosition.at(response.directRoute, it) }
                                    cursor = if (mine != null || direct != null) MapCursor(mine, direct) else null
                                },
                                onRelease = { lifted = true },
                                enabled = !state.loading,
                                resetKey = chartReset,
                            )
                            // Only a positive saving is mentioned; zero or negative values show
                            // nothing.
                            if (profile.savedMin > 0) Text(
                                text = "~${profile.savedMin} min de pluie en moins",
                                color = c.dryText,
                                style = Moto.type.body,
                            )
                            // A when expression over the enum must be exhaustive, so adding a
                            // ConfidenceLevel fails to compile until it gets a word here.
                            val confidenceWord = when (response.confidence) {
                                ConfidenceLevel.HIGH -> "bonne"
                                ConfidenceLevel.MEDIUM -> "moyenne"
                                ConfidenceLevel.LOW -> "faible"
                            }
                            // Heure du réseau de prévision, en heure de Paris.
                            val runHour = report.forecast.run?.let {
                                // An unparsable or missing run string gives null, and the ",
                                // réseau de N h" part is then left out. For example, an instant at
                                // 10:00Z gives 11 or 12 depending on Paris's offset on that date.
                                runCatching { Instant.parse(it)
                                    .atZone(ZoneId.of("Europe/Paris")).hour }.getOrNull()
                            }
                            // A null age from forecastAgeMin leaves just the final full stop.
                            val fetchedAgo = forecastAgeMin(report.forecast.ageMin, plan!!.receivedAt, formatAt)
                                ?.let { ", mise à jour ${agoText(it)}." } ?: "."
                            Text(
                                text = "Confiance $confidenceWord : " +
                                    report.forecast.confidenceReason + ". " +
                                    report.forecast.source +
                                    (runHour?.let { ", réseau de $it h" } ?: "") + fetchedAgo,
                                color = c.textSecondary,
                                style = Moto.type.mention,
                            )
                        }
                    }

                    // Bande de départs possibles.
                    val strip = response.report?.departureStrip
                    // Nothing is drawn for a null or empty strip.
                    if (strip != null && strip.isNotEmpty()) {
                        // A null state.departure means departure now, so no entry is marked as
                        // selected.
                        DepartureStripRow(
                            entries = strip,
                            selected = state.departure,
                            onSelect = { vm.setDeparture(it) },
                        )
                    }

                    // Suggestion d'un meilleur horaire de départ.
                    val shift = response.bestShift
                    if (shift != null) {
                        // An unparsable shift time shows no suggestion at all.
                        val bestDeparture = runCatching { Instant.parse(shift.departure) }.getOrNull()
                        if (bestDeparture != null) TextButton(
                            onClick = { vm.setDeparture(bestDeparture) },
                            modifier = Modifier.heightIn(min = 52.dp),
                            content = { Text("Pars à ${time.format(bestDeparture)} plutôt : moins de pluie") },
                        )
                    }
                }
            }
        }

        // The detour card is drawn even without a response. Its value feeds the keys that refresh
        // the remembered response.
        DetourCard(
            value = detourPct,
            unit = detourUnit,
            maxPct = state.sliderMaxPct,
            optimalMarker = state.optimalMarkerPct,
            summary = state.optimalSummary,
            loss = state.lossLine,
            onFinished = vm::setDetour,
            onUnit = vm::setDetourUnit,
        )

        // Start buttons appear only once a response exists.
        if (response != null) StartActions(state, response, onStart)
    }
    // Placed after the Column in the Box, so it draws on top of the content.
    LoadingPill(state.loading, Modifier.align(Alignment.TopCenter).padding(top = 8.dp))
    }
}

@Composable
private fun Legend(label: String, color: Color) {
    // The bar is 3 dp tall and takes 6 % of the maximum width the Row offers.
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.height(3.dp).fillMaxWidth(0.06f).background(color))
        Text(label, color = color, style = Moto.type.secondary)
    }
}

/**
 * Hours, then minutes padded to two digits: 125 gives "2 h 05", and 45 gives "0 h 45".
 */
private fun duration(minutes: Int): String = "${minutes / 60} h ${String.format("%02d", minutes % 60)}"
