package fr.jalbenor.app.ui.prepare

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import fr.jalbenor.app.setup.BatterySetup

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

/**
 * Demande pas à pas les permissions nécessaires au suivi de conduite :
 *  1. la **superposition d'affichage** (Réglages) ;
 *  2. la **localisation** (« position précise ») et, sur Android 13+, les
 *     **notifications** — via la boîte de dialogue système ;
 *  3. l'**exemption d'optimisation de batterie** (une seule fois, et seulement
 *     si besoin).
 *
 * Renvoie une fonction qui lance ce parcours ; une fois tout accordé, [onReady] signale que l'on
 * peut démarrer, [onError] reçoit un message si la localisation n'est pas suffisante. L'exemption
 * batterie n'est **pas** bloquante.
 */
@Composable
fun rememberRidePermissions(
    activity: Activity,
    onReady: (simulate: Boolean) -> Unit,
    onError: (String) -> Unit,
): (simulate: Boolean) -> Unit {
    // Ces trois états survivent aux changements de configuration (rotation, etc.).
    var simulateRide by rememberSaveable { mutableStateOf(false) }
    var dialogShown by rememberSaveable { mutableStateOf(false) }
    // Set only while the battery settings screen is open, so its launcher callback reports ready
    // once and only for a launch made here.
    var awaitingReturn by rememberSaveable { mutableStateOf(false) }
    val setup = BatterySetup(activity)

    // Retour de l'écran Réglages d'exemption batterie : on rend la main, le suivi peut
    // démarrer — avec ou sans l'exemption.
    val batteryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (awaitingReturn) {
            awaitingReturn = false
            onReady(simulateRide)
        }
    }

    // Par la suite, étape suivante : exemption batterie (seule, si besoin et jamais demandée),
    // sinon on signale « prêt ».
    fun proceedAfterServices() {
        // consumeFirstAsk is evaluated only when not exempt, so the single ask is not used up on a
        // device that already has the exemption.
        if (!setup.isExempt && setup.consumeFirstAsk()) {
            awaitingReturn = true
            try {
                batteryLauncher.launch(setup.exemptionIntent())
            } catch (e: ActivityNotFoundException) {
                // Écran absent ou refusé : l'exemption est facultative, on continue.
                awaitingReturn = false; onReady(simulateRide)
            } catch (e: SecurityException) {
                // Same handling as the missing screen: the exemption is optional, so the flow
                // still ends in onReady.
                awaitingReturn = false; onReady(simulateRide)
            }
        } else onReady(simulateRide)
    }

    // Retour de la boîte de dialogue de permissions : on exige la localisation « précise »,
    // sauf si la fonction renvoyée a été appelée avec `true`, où l'approximative suffit.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val fine = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = result[Manifest.permission.ACCESS_COARSE_LOCATION] == true ||
            activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // With a true argument, coarse location is enough; otherwise only fine location lets the
        // flow continue, and coarse alone yields the "précise" error.
        if (fine || (simulateRide && coarse)) proceedAfterServices()
        else if (coarse) onError("Autorise la « position précise » pour suivre le trajet")
        else onError("La localisation est nécessaire pour suivre le trajet")
    }

    fun requestServicePermissions() {
        val hasFine = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val hasNotify = Build.VERSION.SDK_INT < 33 ||
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        // Déjà toutes accordées → aucune boîte de dialogue : pas d'aller-retour pour rien.
        if (hasFine && hasNotify) {
            proceedAfterServices()
        } else {
            // Coarse is always requested alongside fine so the user can at least grant approximate
            // location.
            val perms = buildList {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
                add(Manifest.permission.ACCESS_COARSE_LOCATION)
                // POST_NOTIFICATIONS exists as a runtime permission only from API 33, matching the
                // hasNotify check above.
                if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
            }
            permLauncher.launch(perms.toTypedArray())
        }
    }

    // Retour de l'écran « Affichage par-dessus les autres apps » : on enchaîne avec le reste.
    val overlayLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The overlay result is ignored: the flow continues whether or not the user granted it.
        requestServicePermissions()
    }

    // Explication avant d'ouvrir l'écran Réglages.
    if (dialogShown) {
        // Dismissing by tapping outside only closes the dialog and does not continue the flow,
        // unlike "Plus tard".
        AlertDialog(
            onDismissRequest = { dialogShown = false },
            confirmButton = {
                TextButton(onClick = {
                    dialogShown = false
                    try {
                        // If the settings screen cannot be opened, the flow falls back to the
                        // permission request rather than stopping.
                        overlayLauncher.launch(
                            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}")),
                        )
                    } catch (e: ActivityNotFoundException) { requestServicePermissions() }
                    catch (e: SecurityException) { requestServicePermissions() }
                }) { Text("Ouvrir les réglages") }
            },
            dismissButton = {
                TextButton(onClick = { dialogShown = false; requestServicePermissions() }) { Text("Plus tard") }
            },
            title = { Text("Afficher par-dessus les autres apps") },
            text = {
                Text(
                    "Pour que l'alerte de fin de trajet s'affiche même si tu regardes une " +
                        "autre application (ou que l'écran est éteint), autorise Jalbenor à " +
                        "afficher par-dessus les autres apps.",
                )
            },
        )
    }

    // The argument is stored before any step runs, because the location check and every onReady
    // read it later, possibly after a rotation.
    return { simulate: Boolean ->
        simulateRide = simulate
        // With the overlay already granted, the explanation dialog and the settings screen are
        // skipped.
        if (Settings.canDrawOverlays(activity)) {
            requestServicePermissions()
        } else {
            dialogShown = true
        }
    }
}
