package fr.jalbenor.app.update

/** Horodatages et refus locaux, côté appareil. */
interface UpdatePreferences {
    /**
     * Timestamps share one unit, presumably compared against each other.
     */
    var lastCheckAt: Long
    var dismissedAt: Long
    var dismissedCode: Int
}
