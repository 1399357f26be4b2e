package fr.jalbenor.app.setup

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import fr.jalbenor.core.ride.ServiceHealth

/**
 * Wizard de mise en place : exemption de l'optimisation de batterie.
 *
 * Returns the system-settings intents; the caller launches them. The manufacturer help link is
 * taken from [ServiceHealth].
 */
class BatterySetup(private val context: Context) {

    /**
     * Stored in its own private preferences file, so only the first-ask flag lives here and
     * clearing it re-enables the first-run prompt.
     */
    private val prefs = context.getSharedPreferences("battery_setup", Context.MODE_PRIVATE)

    /** True when the app is already exempted from battery optimisations. */
    val isExempt: Boolean
        get() = context.getSystemService(PowerManager::class.java)!!
            .isIgnoringBatteryOptimizations(context.packageName)

    /**
     * The standard exemption prompt for this app. Requires
     * `android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS` in the manifest.
     */
    fun exemptionIntent(): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"))

    /**
     * Launches the exemption prompt as a new task, so a non-Activity [Context] works too.
     *
     * Returns `false` when the prompt can't be shown ([ActivityNotFoundException] or
     * [SecurityException]), so the caller can fall back to [settingsIntent].
     */
    fun requestExemption(): Boolean {
        // Both failures mean the prompt could not open, so the caller gets false and can try
        // settingsIntent() instead of crashing.
        return try {
            // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity, as with an
            // application context.
            context.startActivity(exemptionIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }

    /** General battery-optimisation settings screen (fallback). */
    fun settingsIntent(): Intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

    /** Per-manufacturer aggressive-background-kill help page. */
    fun manufacturerHelpUrl(): String = ServiceHealth.manufacturerHelpUrl(Build.MANUFACTURER)

    /**
     * Whether the wizard should propose the battery-exemption step on this invocation: only the
     * first time it is asked.
     *
     * The flag is set on the call that returns `true` so the very first invocation yields true.
     * Subsequent calls return false without mutating state.
     */
    fun consumeFirstAsk(): Boolean {
        // Read and set are not atomic: two concurrent first calls could both return true.
        if (prefs.getBoolean(KEY_ASKED, false)) return false
        // apply() writes asynchronously, but the in-memory value updates at once, so an immediate
        // second call already returns false.
        prefs.edit().putBoolean(KEY_ASKED, true).apply()
        return true
    }

    /**
     * Renaming KEY_ASKED resets the flag for existing installs and shows the prompt again.
     */
    private companion object {
        const val KEY_ASKED = "exemption_asked"
    }
}
