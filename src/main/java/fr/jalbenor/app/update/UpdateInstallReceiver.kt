/*
 * Turns PackageInstaller session broadcasts into values on the companion's state flows. A needed
 * user confirmation goes to confirmation, but becomes a RideStarted event while a ride is active;
 * success and failure go to events. Every value carries the session id. Each flow keeps only its
 * latest value.
 */
package fr.jalbenor.app.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.content.IntentCompat
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Reçoit l'état d'une session d'installation : demande de confirmation système, succès ou échec.
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The id is -1 when the broadcast has no session id.
        val id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // A missing status defaults to STATUS_FAILURE, so the broadcast ends up as a Failed event.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                when {
                    // The ride check comes first: even with a confirmation intent present, nothing
                    // is offered during a ride.
                    UpdateViewModel.rideActive() -> events.value = InstallEvent.RideStarted(id)
                    confirm != null -> confirmation.value = InstallConfirmation(id, confirm)
                    else -> events.value = InstallEvent.Failed(id, "Confirmation d'installation introuvable.")
                }
            }
            PackageInstaller.STATUS_SUCCESS -> events.value = InstallEvent.Success(id)
            else -> events.value = InstallEvent.Failed(
                id,
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "Installation refusée ($status).",
            )
        }
    }

    companion object {
        /** Session d'installation en cours, partagée avec l'installateur et le view model. */
        val sessionId = MutableStateFlow<Int?>(null)
        internal val events = MutableStateFlow<InstallEvent?>(null)
        internal val confirmation = MutableStateFlow<InstallConfirmation?>(null)
    }
}
