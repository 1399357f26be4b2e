package fr.jalbenor.core.planner

import java.time.Duration
import java.time.Instant

/**
 * Confiance d'une prévision selon son échéance : moins de 6 h entre l'émission du run et
 * l'instant visé → HIGH, de 6 à 12 h → MEDIUM, au-delà → LOW.
 */
object Confidence {

    private val HIGH_UNDER: Duration = Duration.ofHours(6)
    private val MEDIUM_UP_TO: Duration = Duration.ofHours(12)

    /**
     * Niveau pour une prévision émise à [issuedAt] et lue à [target]. [degraded] (un orage,
     * difficile à localiser) abaisse le niveau d'un cran.
     */
    fun of(issuedAt: Instant, target: Instant, degraded: Boolean): ConfidenceLevel {
        // If target comes before issuedAt, the lead is negative and counts as HIGH.
        val lead = Duration.between(issuedAt, target)
        val level = when {
            lead < HIGH_UNDER -> ConfidenceLevel.HIGH
            // Both bounds are inclusive here: exactly 6 h gives MEDIUM, exactly 12 h still gives
            // MEDIUM, and 12 h plus one second gives LOW.
            lead <= MEDIUM_UP_TO -> ConfidenceLevel.MEDIUM
            else -> ConfidenceLevel.LOW
        }
        return if (degraded) lower(level) else level
    }

    /** Une partie du trajet sans prévision ([unknownKm] > 0) abaisse le niveau d'un cran. */
    fun withUnknown(level: ConfidenceLevel, unknownKm: Double): ConfidenceLevel =
        if (unknownKm > 0.0) lower(level) else level

    /**
     * LOW stays LOW. Two drops in a row (degraded, then withUnknown) take HIGH down to LOW.
     */
    private fun lower(level: ConfidenceLevel): ConfidenceLevel = when (level) {
        ConfidenceLevel.HIGH -> ConfidenceLevel.MEDIUM
        else -> ConfidenceLevel.LOW
    }
}
