/*
 * Stores the last update check time and the dismissed update's code and time in the app's private
 * shared preferences, one key per property. Unset values read as zero, and each setter writes
 * asynchronously through apply.
 */
package fr.jalbenor.app.update

import android.content.Context

class AndroidUpdatePreferences(context: Context) : UpdatePreferences {
    private val prefs = context.applicationContext.getSharedPreferences("rider_settings", Context.MODE_PRIVATE)

    override var lastCheckAt: Long
        get() = prefs.getLong("updateLastCheckAt", 0L)
        set(value) = prefs.edit().putLong("updateLastCheckAt", value).apply()

    override var dismissedCode: Int
        get() = prefs.getInt("updateDismissedCode", 0)
        set(value) = prefs.edit().putInt("updateDismissedCode", value).apply()

    override var dismissedAt: Long
        get() = prefs.getLong("updateDismissedAt", 0L)
        set(value) = prefs.edit().putLong("updateDismissedAt", value).apply()
}
