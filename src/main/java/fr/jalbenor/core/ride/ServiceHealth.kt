package fr.jalbenor.core.ride

import java.time.Instant

/** Checks on whether the ride service is still alive. */
object ServiceHealth {
    /** Did the service die under the rider's feet? True when a ride is active but the
     *  service is no longer running. */
    fun wasKilled(
        rideActive: Boolean,
        lastHeartbeat: Instant?,
        serviceRunning: Boolean,
        now: Instant,
    ): Boolean =
        rideActive && !serviceRunning

    /** dontkillmyapp.com page of a manufacturer: the name trimmed, lowercased, with
     *  spaces turned into dashes. */
    fun manufacturerHelpUrl(manufacturer: String): String =
        "https://dontkillmyapp.com/" + manufacturer.trim().lowercase().replace(' ', '-')
}
