package fr.jalbenor.app.ride

import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeParseException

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
