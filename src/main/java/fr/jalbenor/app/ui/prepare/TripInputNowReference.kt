package fr.jalbenor.app.ui.prepare

import java.time.Instant

/**
 * Default "now" provider for the trip input: the wall clock.
 */
internal object TripInputNowReference : () -> Instant {
    /**
     * The clock is read on every invocation, so each call returns the current instant.
     */
    override fun invoke(): Instant = Instant.now()
}
