package fr.jalbenor.app.ride

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant

/**
 * État « un trajet suivi est-il en cours » + dernier battement du cœur du suivi.
 */
class RideHealthStore(context: Context) {

    private val prefs =
        context.applicationContext.getSharedPreferences("ride_health", Context.MODE_PRIVATE)

    /** Vrai tant qu'un trajet suivi est marqué en cours. */
    var rideActive: Boolean
        get() = prefs.getBoolean(KEY_ACTIVE, false)
        set(value) = prefs.edit().putBoolean(KEY_ACTIVE, value).apply()

    /** Dernier battement enregistré, ou null si aucun. */
    val lastHeartbeat: Instant?
        get() = prefs.getLong(KEY_HEARTBEAT, 0L)
            .takeIf { it > 0L }
            ?.let { Instant.ofEpochMilli(it) }

    fun beat(now: Instant = Instant.now()) {
        // apply() writes asynchronously, so a beat taken just before the process dies may be lost.
        prefs.edit().putLong(KEY_HEARTBEAT, now.toEpochMilli()).apply()
    }

    private companion object {
        const val KEY_ACTIVE = "ride_active"
        const val KEY_HEARTBEAT = "last_heartbeat"
    }
}
