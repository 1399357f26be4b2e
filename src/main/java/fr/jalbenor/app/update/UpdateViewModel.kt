/*
 * Runs an in-app update as a state machine published through `state`: `check` fetches release
 * info, `download` fetches and verifies a file, and `install` hands that file to the installer and
 * waits for a result from UpdateInstallReceiver. Each step refuses to start while
 * `dependencies.rideActive()` is true, and a collector on RideStatus rolls back the current step
 * once a ride is active. `checkJob` and `operationJob` keep checks, downloads and installs from
 * overlapping. `info` and `verifiedFile` carry the release and its checked file from one step to
 * the next, and results that arrive after the state has moved on are dropped.
 */
package fr.jalbenor.app.update

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.jalbenor.app.ride.RideService
import fr.jalbenor.app.ride.RideState
import fr.jalbenor.app.ride.RideStatus
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UpdateViewModel internal constructor(
    application: Application,
    internal val dependencies: UpdateViewModelDependencies
) : AndroidViewModel(application) {

    /**
     * The public constructor wires production dependencies; the internal primary constructor lets
     * other dependencies be passed in.
     */
    constructor(application: Application) : this(
        application,
        UpdateViewModelDependencies.production(application)
    )

    private val preferences = dependencies.preferences
    /**
     * The last release reported by a check; it is kept when the state returns to Idle so that
     * `later` and `availableState` can still use it.
     */
    internal var info: UpdateInfo? = null
    private var checkJob: Job? = null
    internal var operationJob: Job? = null
    internal val mutableState = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = mutableState.asStateFlow()
    private val updateDir: File = dependencies.cacheDir.resolve("updates")
    /**
     * Set only after verification returns OK; readers re-check `isFile` because the file can
     * disappear, for example when init empties the updates directory.
     */
    internal var verifiedFile: File? = null
        private set
    @Volatile
    private var installCancelled = false
    /**
     * Set when `install` sends the user to settings for the install permission;
     * `resumeAfterPermission` acts only while it is true.
     */
    private var waitingForPermission = false

    init {
        // Leftover sessions are abandoned only when no session id is recorded, so a session that
        // is still being tracked is not abandoned.
        if (UpdateInstallReceiver.sessionId.value == null) {
            dependencies.abandonOrphanedSessions()
        }
        viewModelScope.launch {
            UpdateInstallReceiver.events.collect { event ->
                if (event == null) return@collect
                // The event is cleared before any filtering, so it is handled once and an ignored
                // event is not replayed later.
                UpdateInstallReceiver.events.value = null
                if (mutableState.value != UpdateState.Installing) return@collect
                // Events for any session other than the current one are discarded.
                if (event.sessionId != UpdateInstallReceiver.sessionId.value) return@collect
                mutableState.value =
                    when (event) {
                        is InstallEvent.Success -> UpdateState.UpToDate
                        is InstallEvent.Failed ->
                            UpdateTransitions.installFailed(
                                verifiedFile?.isFile == true,
                                info,
                                event.message
                            )

                        is InstallEvent.RideStarted -> availableState()
                    }
                // Cancelling the job interrupts its two-minute wait; its catch leaves the state
                // alone because the state is no longer Installing.
                UpdateInstallReceiver.sessionId.value = null
                operationJob?.cancel()
            }
        }
        viewModelScope.launch {
            // Every ride state change re-evaluates the ride check; `cancelForRide` returns early
            // when the transition would not change the state.
            RideStatus.state.collect {
                if (dependencies.rideActive()) cancelForRide()
            }
        }
        // Empties the updates directory at startup; `listFiles` returns null when the directory
        // does not exist, and then nothing is deleted.
        updateDir.listFiles()?.forEach { it.delete() }
    }

    /**
     * Vérifie si une mise à jour est disponible.
     * @param manual true = déclenché par l'utilisateur
     */
    fun check(manual: Boolean = false) {
        // When `dependencies.debug` is true, automatic checks are skipped but manual ones still
        // run.
        if (!manual && dependencies.debug) return
        if (!manual && !UpdateTransitions.shouldAutoCheck(mutableState.value)) return
        if (dependencies.rideActive()) {
            if (manual) mutableState.value = UpdateState.Error("Termine le trajet avant de rechercher une mise à jour.")
            return
        }
        // Only one check or operation runs at a time; a call made while one is active is ignored
        // without feedback.
        if (checkJob?.isActive == true || operationJob?.isActive == true) return
        checkJob = viewModelScope.launch {
            val previous = mutableState.value
            val verifiedVersion = info?.versionCode
            if (manual) mutableState.value = UpdateState.Checking
            // The dependency takes whether the check is automatic, which spaces it.
            val result = dependencies.check(!manual)
            ensureActive()
            // A manual check expects the Checking state it set; an automatic check expects the
            // state it started from. Any other state means something changed during the
            // suspension, so the result is discarded.
            if (mutableState.value != if (manual) UpdateState.Checking else previous) return@launch
            if (dependencies.rideActive()) {
                // Ne jamais écraser l'état "trajet en cours" par un résultat d'updater.
                if (manual) mutableState.value = availableState()
                return@launch
            }
            mutableState.value = when (result) {
                is CheckResult.Available -> {
                    info = result.info
                    // Keeps ReadyToInstall when the same version is already verified and still on
                    // disk. Example: if version 42 is verified and the check returns 42, nothing
                    // is re-downloaded; if it returns 43, the state becomes Available(43).
                    if (previous is UpdateState.ReadyToInstall &&
                        verifiedFile?.isFile == true &&
                        result.info.versionCode == verifiedVersion
                    ) {
                        previous
                    } else {
                        // Only automatic checks honour a dismissal. Example: with version 42
                        // dismissed at time t, an automatic check at t+23h gives Idle and one at
                        // t+25h gives Available; a manual check always gives Available.
                        val dismissedDurably = !manual &&
                            preferences.dismissedCode == result.info.versionCode &&
                            dependencies.now() - preferences.dismissedAt < DAY
                        if (dismissedDurably) UpdateState.Idle else UpdateState.Available(result.info)
                    }
                }
                CheckResult.UpToDate -> UpdateState.UpToDate
                CheckResult.Skipped, CheckResult.Failed ->
                    UpdateTransitions.checkFallback(previous, result, manual)
            }
        }
    }

    /** Accuser réception sans rappeler la même version pendant 24 h. */
    fun later() {
        waitingForPermission = false
        // A dismissal is recorded only when a release is known, but the state becomes Idle either
        // way.
        info?.let {
            preferences.dismissedCode = it.versionCode
            preferences.dismissedAt = dependencies.now()
        }
        mutableState.value = UpdateState.Idle
    }

    fun download() {
        if (dependencies.rideActive()) return
        info?.let { release ->
            if (operationJob?.isActive == true || checkJob?.isActive == true) return@let
            // Free space in the cache directory is checked against the release size before
            // anything is fetched.
            if (!UpdateTransitions.hasSpace(dependencies.cacheDir.usableSpace, release.size)) {
                mutableState.value = UpdateState.Error("Pas assez de place pour la mise à jour")
                return@let
            }
            operationJob =
                viewModelScope.launch {
                    try {
                        mutableState.value = UpdateState.Downloading(0, release.size)
                        val file =
                            dependencies.download(release) { read, total ->
                                mutableState.value = UpdateState.Downloading(read, total)
                            }
                        // If the job was cancelled, this throws CancellationException, which the
                        // catch below maps back to Available(release).
                        ensureActive()
                        // If a ride started during the download, the file is discarded and the
                        // state falls back to the release, or to Idle if no release is known.
                        if (dependencies.rideActive()) {
                            file.delete()
                            mutableState.value = availableState()
                            return@launch
                        }
                        mutableState.value = UpdateState.Verifying
                        val verification = dependencies.verify(file, release)
                        ensureActive()
                        if (dependencies.rideActive()) {
                            file.delete()
                            mutableState.value = availableState()
                            return@launch
                        }
                        // On a failed verification, the file is not kept as `verifiedFile`, and
                        // the verifier's message is shown.
                        if (verification != VerifyResult.OK) {
                            mutableState.value = UpdateState.Error(verification.message)
                        } else {
                            verifiedFile = file
                            mutableState.value = UpdateState.ReadyToInstall()
                        }
                    } catch (_: CancellationException) {
                        mutableState.value = UpdateState.Available(release)
                    } catch (_: Exception) {
                        mutableState.value = UpdateTransitions.downloadFailed()
                    }
                }
        }
    }

    fun cancel() {
        waitingForPermission = false
        // Marks the install as cancelled so the installer's polling lambda sees it, then stops all
        // work before computing the next state from the current state, the release and whether the
        // verified file still exists.
        installCancelled = true
        dependencies.cancelDownload()
        checkJob?.cancel()
        operationJob?.cancel()
        abandonCurrentSession()
        UpdateInstallReceiver.confirmation.value = null
        mutableState.value =
            UpdateTransitions.cancel(
                mutableState.value,
                info,
                verifiedFile?.isFile == true
            )
    }

    internal fun cancelForRide() {
        if (waitingForPermission) waitingForPermission = false
        val next =
            UpdateTransitions.cancelForRide(
                mutableState.value,
                info,
                if (mutableState.value == UpdateState.Checking) checkJob else operationJob,
                dependencies.cancelDownload
            )
        // When the state would not change, the session and pending confirmation are left
        // untouched.
        if (next == mutableState.value) return
        installCancelled = true
        abandonCurrentSession()
        UpdateInstallReceiver.confirmation.value = null
        mutableState.value = next
    }

    private fun abandonCurrentSession() {
        // A failure while abandoning the session is ignored; the recorded session id is cleared in
        // every case.
        UpdateInstallReceiver.sessionId.value?.let { runCatching { dependencies.abandonSession(it) } }
        UpdateInstallReceiver.sessionId.value = null
    }

    internal fun availableState(): UpdateState =
        info?.let(UpdateState::Available) ?: UpdateState.Idle

    /**
     * Falls back to Available, or to Idle, when the verified file is gone.
     */
    private fun readyState(message: String? = null): UpdateState =
        if (verifiedFile?.isFile == true) UpdateState.ReadyToInstall(message)
        else availableState()

    /** L'Activity n'a pas pu ouvrir l'UI système de confirmation. */
    fun installConfirmationFailed() {
        abandonCurrentSession()
        operationJob?.cancel()
        if (mutableState.value == UpdateState.Installing) {
            mutableState.value =
                readyState("Impossible d'ouvrir la confirmation d'installation. Réessaie.")
        }
    }

    fun dropConfirmation(sessionId: Int) {
        // Stale session ids are ignored, so an old confirmation cannot end a newer install.
        if (UpdateInstallReceiver.sessionId.value != sessionId) return
        abandonCurrentSession()
        operationJob?.cancel()
        if (mutableState.value == UpdateState.Installing) mutableState.value = readyState()
    }

    fun install(openSettings: (Intent) -> Unit) {
        if (dependencies.rideActive()) return
        if (mutableState.value == UpdateState.Installing) return
        // A missing file sends the user back to Available with a prompt to download again, or to
        // Idle if no release is known.
        val file = verifiedFile?.takeIf { it.isFile }
            ?: run {
                mutableState.value =
                    info?.let { UpdateState.Available(it, "Fichier introuvable. Télécharge la mise à jour à nouveau.") }
                        ?: UpdateState.Idle
                return
            }
        val release = info ?: return
        // Without the install permission, the user is sent to settings and the flag is set;
        // `resumeAfterPermission` retries once the user comes back.
        if (!dependencies.canRequestPackageInstalls()) {
            waitingForPermission = true
            mutableState.value =
                UpdateState.ReadyToInstall("Autorise Moto-Pluie à installer des applis pour faire la mise à jour")
            openSettings(dependencies.permissionIntent())
            return
        }
        waitingForPermission = false
        // The flag is reset so that a cancellation from an earlier attempt does not stop this one.
        installCancelled = false
        mutableState.value = UpdateState.Installing
        operationJob =
            viewModelScope.launch {
                try {
                    dependencies.install(file, release.sha256) { installCancelled }
                    // Sans résultat d'installation après ce délai, la session est abandonnée.
                    delay(2 * 60_000L)
                    if (mutableState.value == UpdateState.Installing) {
                        abandonCurrentSession()
                        mutableState.value =
                            readyState("Confirmation expirée. Réessaie.")
                    }
                } catch (_: CancellationException) {
                    // The state is reset only if it is still Installing, so a result already set
                    // by the event handler is not overwritten.
                    if (mutableState.value == UpdateState.Installing) mutableState.value = readyState()
                } catch (_: Exception) {
                    if (mutableState.value == UpdateState.Installing) {
                        abandonCurrentSession()
                        mutableState.value =
                            readyState("Impossible de lancer l'installation. Réessaie.")
                    }
                }
            }
    }

    fun resumeAfterPermission(openSettings: (Intent) -> Unit): Boolean {
        // Returns true whenever a permission wait was pending, even if the permission is still
        // missing; in that case the flag and state stay unchanged.
        if (!waitingForPermission) return false
        if (dependencies.canRequestPackageInstalls()) install(openSettings)
        return true
    }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        const val DAY = 24L * 60L * 60L * 1_000L

        /**
         * True if any one of the four ride signals reports an active ride.
         */
        fun rideActive(): Boolean =
            RideService.running ||
                RideStatus.activeRide != null ||
                RideStatus.state.value is RideState.Running ||
                RideStatus.state.value is RideState.GpsLost
    }
}
