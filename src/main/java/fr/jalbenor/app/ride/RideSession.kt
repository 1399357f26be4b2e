package fr.jalbenor.app.ride

import fr.jalbenor.core.api.SettingsDto
import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.planner.ConfidenceLevel
import fr.jalbenor.core.ride.Decision
import fr.jalbenor.core.ride.RainAhead
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeParseException
import kotlinx.serialization.Serializable

/**
 * Serializable state of a ride. The first eight fields are required when
 * decoding; the others fall back to their defaults.
 */
@Serializable
data class RideSession(
    val destination: LatLon,
    val stages: List<LatLon>,
    val stageIndex: Int,
    val settings: SettingsDto,
    val equipped: Boolean,
    val decision: Decision?,
    val route: List<LatLon>,
    val startedAt: String,
    val ahead: RainAhead? = null,
    val confidence: ConfidenceLevel? = null,
    val destinationLabel: String? = null,
    val simulate: Boolean = false,
    val wazeTarget: LatLon? = null,
    val answeredAt: String? = null,
    val answeredPos: LatLon? = null,
)

/** Âge maximal d'une session encore reprenable. */
private val MAX_SESSION_AGE = Duration.ofHours(12)

/** Plus de deux heures sans battement : la session n'est plus reprise. */
private val MAX_SILENCE = Duration.ofHours(2)

/**
 * Une session se reprend si elle a démarré il y a au plus douze heures et si
 * le dernier battement, s'il y en a un, date d'au plus deux heures.
 * Une date de départ illisible rend la session non reprenable.
 */
fun isResumable(
    session: RideSession,
    lastBeat: Instant?,
    now: Instant,
): Boolean {
    val startedAt =
        try {
            Instant.parse(session.startedAt)
        } catch (e: DateTimeParseException) {
            return false
        }
    // The comparison is strict, so a session started exactly twelve hours ago can still be
    // resumed.
    if (Duration.between(startedAt, now) > MAX_SESSION_AGE) return false
    // A session that has never logged a heartbeat is judged on its start time alone.
    return lastBeat == null || Duration.between(lastBeat, now) <= MAX_SILENCE
}
