/*
 * Closed set of install session outcomes, each variant carrying its session id; being sealed, a
 * `when` over them can be exhaustive.
 */
package fr.jalbenor.app.update

/** Outcome reported for an install session. */
internal sealed interface InstallEvent {
    val sessionId: Int

    data class Success(override val sessionId: Int) : InstallEvent
    data class Failed(override val sessionId: Int, val message: String) : InstallEvent
    data class RideStarted(override val sessionId: Int) : InstallEvent
}
