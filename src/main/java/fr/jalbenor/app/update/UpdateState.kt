/*
 * Every phase of the update flow. Available keeps the offered UpdateInfo, and both it and
 * ReadyToInstall can carry an optional message, so a failure can return to an actionable state.
 */
package fr.jalbenor.app.update

sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Available(val info: UpdateInfo, val message: String? = null) : UpdateState
    data class Downloading(val downloaded: Long, val total: Long) : UpdateState
    data object Verifying : UpdateState
    data class ReadyToInstall(val message: String? = null) : UpdateState
    data object Installing : UpdateState
    data class Error(val message: String) : UpdateState
}
