package fr.jalbenor.app.settings

/** Abstraction over [SettingsStore]'s access persistence. */
interface AccessStore {
    /**
     * Null means no pairing is stored; assigning null clears it.
     */
    var access: AccessConfig?
}
