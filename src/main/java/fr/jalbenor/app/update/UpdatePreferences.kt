package fr.jalbenor.app.update

/** Horodatages et refus locaux, côté appareil. */
interface UpdatePreferences {
    /**
     * Timestamps are epoch milliseconds, compared with the clock of the check.
     */
    var lastCheckAt: Long
    var dismissedAt: Long
    var dismissedCode: Int
}
