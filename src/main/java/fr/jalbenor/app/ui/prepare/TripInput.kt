/*
 * Lets the user choose a start and a destination, either by debounced geocoder search or from the
 * current position, and a departure time: now, later today, or tomorrow at a picked Paris time. It
 * also shows the trip line and an estimated arrival. Dialog visibility, the field being edited and
 * the query are saveable. Search results and the locating flag are plain remember and reset on
 * recreation. Choices leave only through the callbacks; onDeparture returns whether the time was
 * accepted, and the picker stays open with state.departureError when it was not.
 */
package fr.jalbenor.app.ui.prepare

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import fr.jalbenor.app.plan.CurrentPosition
import fr.jalbenor.app.plan.Geocoder
import fr.jalbenor.app.plan.Place
import fr.jalbenor.app.ride.RideStatus
import fr.jalbenor.app.ui.theme.Moto
import fr.jalbenor.core.geo.LatLon
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val myLocationLabel: @Composable RowScope.() -> Unit = { Text("Ma position") }

private val searchPlaceholder: @Composable () -> Unit =
    { Text("Cherche une adresse ou une ville") }

private val closeLabel: @Composable RowScope.() -> Unit = { Text("Fermer") }

// Titre du sélecteur d'heure de départ
private val departureTimeLabel: @Composable () -> Unit = { Text("Heure de départ") }

private val emptyContent: @Composable () -> Unit = {}

private val tomorrowChooseTimeLabel: @Composable RowScope.() -> Unit =
    { Text("Demain · choisir l'heure") }

private val todayChooseTimeLabel: @Composable RowScope.() -> Unit =
    { Text("Aujourd'hui · choisir l'heure") }

private val nowLabel: @Composable RowScope.() -> Unit = { Text("Maintenant") }

private val cancelLabel: @Composable RowScope.() -> Unit = { Text("Annuler") }

private val validateLabel: @Composable RowScope.() -> Unit = { Text("Valider") }

private val chooseTimeText: @Composable () -> Unit = { Text("Choisis l'heure") }

/**
 * All date and hour logic in this file uses this fixed zone, not the device's zone.
 */
private val paris = ZoneId.of("Europe/Paris")
private val hours = DateTimeFormatter.ofPattern("HH:mm").withZone(paris)

// Heure par défaut proposée au sélecteur de départ : dans une heure, arrondie aux cinq minutes supérieures.
internal fun pickerOpening(now: Instant, zone: ZoneId): PickerOpening {
    // Example: at 14:57 Paris time, shown is 15:57 and minutes is 957.
    val shown = now.atZone(zone).plusHours(1)
    val minutes = shown.hour * 60 + shown.minute
    // Rounds up to a multiple of five: 957 gives 960 (16:00), while 960 stays 960.
    val roundedMinutes = ((minutes + 4) / 5) * 5
    // 1 440 is reached only when shown falls between 23:56 and 23:59. For example, 22:58 gives
    // 23:58, rounded to 1 440, so the date moves to the next day.
    val shownDate = shown.toLocalDate().plusDays((roundedMinutes / 1_440).toLong())
    // The modulo turns the rounded 24:00 into 00:00.
    val shownTime = LocalTime.of((roundedMinutes / 60) % 24, roundedMinutes % 60)
    // The tomorrow flag is true whenever the proposed date falls after today in the zone. This
    // also covers a plain plusHours(1) past midnight, such as 23:10 giving 00:10.
    return PickerOpening(shownTime, shownDate.isAfter(now.atZone(zone).toLocalDate()))
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripInput(
    state: PrepareState,
    geocoder: Geocoder,
    position: CurrentPosition,
    onFrom: (Place?) -> Unit,
    onTo: (Place?) -> Unit,
    onDeparture: (Instant?) -> Boolean,
    now: () -> Instant = Instant::now,
    onDismissError: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds "from", "to" or null; null means the place dialog is closed.
    var editing by rememberSaveable { mutableStateOf<String?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<Place>()) }
    var notice by rememberSaveable { mutableStateOf<String?>(null) }
    var showTimePicker by rememberSaveable { mutableStateOf(false) }
    var tomorrow by rememberSaveable { mutableStateOf(false) }
    var showChooser by rememberSaveable { mutableStateOf(false) }
    var locating by remember { mutableStateOf(false) }

    // Writes to whichever field is being edited, then closes the place dialog.
    fun choose(pos: LatLon) {
        if (editing == "from") onFrom(Place("Ma position", pos)) else onTo(Place("Ma position", pos))
        editing = null
    }

    fun locate() {
        // Ignores taps while a lookup is running, so only one position request is in flight.
        if (locating) return
        locating = true
        scope.launch {
            try {
                val pos = position.get()
                if (pos != null) {
                    // The fix is also stored as the last known position in the shared ride status.
                    RideStatus.lastPosition = pos
                    choose(pos)
                } else {
                    notice = "Position introuvable. Vérifie la localisation du téléphone."
                }
            } finally {
                // Reset in finally, so a failed or cancelled lookup still enables the button
                // again.
                locating = false
            }
        }
    }

    val requestLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.any { it }) locate() else {
            locating = false
            notice = "Autorise la localisation pour utiliser ta position."
        }
    }

    // Each change of query or editing cancels the running block, including its delay. Together
    // this gives a 300 ms debounce, and results are cleared immediately. Fewer than three
    // non-blank characters, or a closed dialog, leave the list empty. The search itself receives
    // the untrimmed query.
    LaunchedEffect(query, editing) {
        results = emptyList()
        if (editing == null || query.trim().length < 3) return@LaunchedEffect
        delay(300L)
        results = geocoder.search(query)
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("TRAJET", color = Moto.colors.textSecondary, style = Moto.type.secondary)
        Text("${state.from?.label ?: "Départ"} → ${state.to?.label ?: "Arrivée"}", color = Moto.colors.text, style = Moto.type.screenTitle)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Opening either editor starts from an empty query.
            OutlinedButton({ editing = "from"; query = "" }, Modifier.weight(1f).heightIn(min = 52.dp)) { Text(state.from?.label ?: "Départ", maxLines = 1) }
            OutlinedButton({ editing = "to"; query = "" }, Modifier.weight(1f).heightIn(min = 52.dp)) { Text(state.to?.label ?: "Arrivée", maxLines = 1) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton({ showChooser = true }, Modifier.weight(1f).heightIn(min = 52.dp)) {
                val value = state.departure?.let {
                    // The prefix is added only when the departure's Paris date is the day after
                    // now(); any other date shows the hour alone.
                    val prefix = if (it.atZone(paris).toLocalDate() == LocalDate.ofInstant(now(), paris).plusDays(1)) "Demain " else ""
                    prefix + hours.format(it)
                } ?: "maintenant"
                Text("Départ $value")
            }
            state.plan?.let { plan ->
                val departure = state.departure ?: runCatching { Instant.parse(plan.request.departure) }.getOrNull() ?: plan.receivedAt
                val duration = state.selectedResponse?.durationMin
                    ?: plan.response.durationMin
                Text(
                    "Arrivée ≈ ${hours.format(departure.plusSeconds(duration.toLong() * 60))}",
                    Modifier.weight(1f).padding(top = 12.dp),
                    color = Moto.colors.text,
                    style = Moto.type.body
                )
            }
        }
        notice?.let { Text(it, color = Moto.colors.textSecondary, style = Moto.type.secondary) }
        state.departureError?.let { Text(it, color = Moto.colors.textSecondary, style = Moto.type.secondary) }
        if (locating) Text("Recherche de ta position…", color = Moto.colors.textSecondary, style = Moto.type.secondary)
    }

    editing?.let {
        AlertDialog({ editing = null }, title = { Text(if (it == "from") "Choisis le départ" else "Choisis l'arrivée") }, text = {
            Column {
                OutlinedTextField(query, { query = it }, label = { Text("Adresse recherchée") })
                TextButton({
                    // Sans aucune permission de localisation, on la demande avant de chercher la position.
                    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    ) {
                        requestLocation.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                    } else {
                        locate()
                    }
                }, Modifier.heightIn(min = 52.dp), enabled = !locating) {
                    Text("Ma position")
                }
                // Picking a result fills the field being edited and closes the dialog.
                results.forEach { place -> TextButton({ if (editing == "from") onFrom(place) else onTo(place); editing = null }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) { Text(place.label) } }
            }
        }, confirmButton = { TextButton({ editing = null }) { Text("Fermer") } })
    }
    if (showChooser) {
        AlertDialog({ showChooser = false }, title = { Text("Départ") }, text = {
            Column {
                TextButton({ onDeparture(null); showChooser = false }, Modifier.heightIn(min = 52.dp)) { Text("Départ maintenant") }
                // "Later" lets pickerOpening decide the day, so a request late in the evening
                // opens on tomorrow. "Tomorrow" forces the flag whatever the time.
                TextButton({ tomorrow = pickerOpening(now(), paris).tomorrow; showChooser = false; showTimePicker = true }, Modifier.heightIn(min = 52.dp)) { Text("Départ ultérieur") }
                TextButton({ tomorrow = true; showChooser = false; showTimePicker = true }, Modifier.heightIn(min = 52.dp)) { Text("Départ demain") }
            }
        }, confirmButton = {})
    }
    if (showTimePicker) {
        // The picker leaves the composition whenever it is hidden, so each opening recomputes this
        // default hour.
        val openingTime = remember { pickerOpening(now(), paris).time }
        val timeState = rememberTimePickerState(openingTime.hour, openingTime.minute, true)
        // Closing the picker without confirming also clears any pending departure error.
        AlertDialog({ showTimePicker = false; onDismissError() }, confirmButton = {
            Button({
                val scheduledNow = now()
                // Combines today's Paris date, plus one day when tomorrow is set, with the picked
                // hour. Picking 07:30 with tomorrow set gives 07:30 on the next day. A time
                // already past today yields a past instant, which onDeparture may refuse.
                val scheduled = LocalDate.ofInstant(scheduledNow, paris).plusDays(if (tomorrow) 1L else 0L).atTime(timeState.hour, timeState.minute).atZone(paris).toInstant()
                // When onDeparture refuses, the dialog stays open and the error below is shown.
                if (onDeparture(scheduled)) showTimePicker = false
            }) { Text("Valider") }
        }, dismissButton = { TextButton({ showTimePicker = false; onDismissError() }) { Text("Annuler") } }, title = { Text("Heure de départ") }, text = {
            Column {
                TimePicker(timeState)
                state.departureError?.let { Text(it) }
            }
        })
    }
}
