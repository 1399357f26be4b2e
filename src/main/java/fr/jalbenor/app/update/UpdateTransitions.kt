/*
 * Chooses the update screen's next state from the current state and a few flags. shouldAutoCheck
 * allows automatic checks only from resting states. A failed check becomes an Error only when it
 * was manual; otherwise the previous state is kept.
 */
package fr.jalbenor.app.update

import kotlinx.coroutines.Job

/** Transitions pures de [UpdateViewModel] : aucun accès au réseau, au disque ou au système. */
object UpdateTransitions {

    fun shouldAutoCheck(state: UpdateState): Boolean {
        return state == UpdateState.Idle || state == UpdateState.UpToDate || state is UpdateState.Error
    }

    fun checkFallback(
        previous: UpdateState,
        result: CheckResult,
        manual: Boolean
    ): UpdateState {
        return if (manual && result == CheckResult.Failed) {
            UpdateState.Error("Vérification impossible.")
        } else {
            previous
        }
    }

    fun cancelForRide(
        state: UpdateState,
        info: UpdateInfo?,
        job: Job?,
        cancelDownload: () -> Unit
    ): UpdateState {
        // Only active work (checking, downloading, verifying, installing) is interrupted; any
        // other state is returned unchanged, and cancelDownload is not called.
        if (state !is UpdateState.Downloading &&
            state != UpdateState.Verifying &&
            state != UpdateState.Installing &&
            state != UpdateState.Checking
        ) return state
        cancelDownload()
        job?.cancel()
        return info?.let(UpdateState::Available) ?: UpdateState.Idle
    }

    fun cancel(
        state: UpdateState,
        info: UpdateInfo?,
        hasVerifiedFile: Boolean
    ): UpdateState {
        return when {
            // Cancelling an install keeps the verified file usable: Installing with a verified
            // file gives ReadyToInstall, and every other case falls back to Available or Idle.
            state == UpdateState.Installing && hasVerifiedFile -> UpdateState.ReadyToInstall()
            info != null -> UpdateState.Available(info)
            else -> UpdateState.Idle
        }
    }

    fun installFailed(
        hasVerifiedFile: Boolean,
        info: UpdateInfo?,
        message: String
    ): UpdateState {
        return when {
            hasVerifiedFile -> UpdateState.ReadyToInstall(message)
            info != null -> UpdateState.Available(info, message)
            else -> UpdateState.Idle
        }
    }

    fun downloadFailed(): UpdateState = UpdateState.Error(
        "Téléchargement impossible. Réessaie plus tard."
    )

    fun hasSpace(usableSpace: Long, size: Long): Boolean {
        // The margin is 50 MiB beyond the file, and the comparison is strict: a 20 MiB APK needs
        // more than 70 MiB free.
        return usableSpace > size + 50L * 1024L * 1024L
    }
}
