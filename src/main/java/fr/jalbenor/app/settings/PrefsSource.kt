package fr.jalbenor.app.settings

import kotlinx.coroutines.flow.StateFlow

/** The rider prefs surface the UI needs: read a state flow and update it. [SettingsStore] implements it. */
interface PrefsSource {
    val prefs: StateFlow<RiderPrefs>
    /**
     * The transform receives the current prefs and returns the whole new value, not a partial
     * change.
     */
    fun update(transform: (RiderPrefs) -> RiderPrefs)
}
