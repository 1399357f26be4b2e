/*
 * Keeps rider preferences and the access pairing in one private SharedPreferences file.
 * Preferences are loaded once at construction into a state flow, and each update transforms,
 * clamps, publishes and then writes every field back. The access pairing is not cached: each read
 * of access goes to the stored server URL and key, and each write replaces or removes both
 * together.
 */
package fr.jalbenor.app.settings

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Stores the access and the preferences in SharedPreferences.
 */
class SettingsStore(context: Context) : AccessStore, PrefsSource {

    private val sp = context.applicationContext
        .getSharedPreferences("rider_settings", Context.MODE_PRIVATE)

    /**
     * Initialised from load(), which reads sp, so sp must be declared above this line; a stored
     * maxDetourPct of 80 with the TIME unit comes back clamped to 50.
     */
    private val _prefs = MutableStateFlow(load())
    override val prefs: StateFlow<RiderPrefs> = _prefs.asStateFlow()

    /**
     * Read-modify-write in a single [MutableStateFlow.update] step: the transform may read other
     * prefs fields (field-dependent reconciliation) without racing a concurrent update.
     */
    @Synchronized
    override fun update(transform: (RiderPrefs) -> RiderPrefs) {
        // The coerced result is what gets published, so collectors never see an out-of-range
        // value.
        _prefs.update { current -> transform(current).coerced() }
        // Only this synchronized method writes _prefs, so this value is the one just computed
        // here.
        val p = _prefs.value
        // apply() writes asynchronously; the flow already holds the new value before the file
        // catches up.
        sp.edit()
            .putInt("maxDetourPct", p.maxDetourPct)
            .putString("detourUnit", p.detourUnit.name)
            .putString("tolerance", p.tolerance.name)
            .putBoolean("avoidMotorways", p.avoidMotorways)
            .putBoolean("avoidTolls", p.avoidTolls)
            .putFloat("curviness", p.curviness.toFloat())
            .putInt("maxShelterWaitMin", p.maxShelterWaitMin)
            .putBoolean("sound", p.sound)
            .putString("buttonSize", p.buttonSize.name)
            .putString("display", p.display.name)
            .apply()
    }

    override var access: AccessConfig?
        get() {
            // If either key is missing the result is null, so a half-stored pairing counts as no
            // access.
            val server = sp.getString("serverUrl", null) ?: return null
            val key = sp.getString("apiKey", null) ?: return null
            return AccessConfig(server, key)
        }
        set(value) {
            sp.edit().apply {
                if (value == null) {
                    // Clearing removes both keys in the same edit.
                    remove("serverUrl"); remove("apiKey")
                } else {
                    putString("serverUrl", value.serverUrl)
                    putString("apiKey", value.apiKey)
                }
            }.apply()
        }

    private fun load(): RiderPrefs {
        val d = RiderPrefs()
        return RiderPrefs(
            maxDetourPct = sp.getInt("maxDetourPct", d.maxDetourPct),
            detourUnit = enumOr("detourUnit", d.detourUnit),
            tolerance = enumOr("tolerance", d.tolerance),
            avoidMotorways = sp.getBoolean("avoidMotorways", d.avoidMotorways),
            avoidTolls = sp.getBoolean("avoidTolls", d.avoidTolls),
            curviness = sp.getFloat("curviness", d.curviness.toFloat()).toDouble(),
            maxShelterWaitMin = sp.getInt("maxShelterWaitMin", d.maxShelterWaitMin),
            sound = sp.getBoolean("sound", d.sound),
            buttonSize = enumOr("buttonSize", d.buttonSize),
            display = enumOr("display", d.display),
        ).coerced()
    }

    /**
     * A missing or unrecognised stored name falls back to the given default instead of failing.
     */
    private inline fun <reified E : Enum<E>> enumOr(key: String, default: E): E =
        E::class.java.enumConstants.firstOrNull { it.name == sp.getString(key, null) } ?: default
}
