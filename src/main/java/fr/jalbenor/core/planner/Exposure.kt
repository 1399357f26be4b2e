package fr.jalbenor.core.planner

import fr.jalbenor.core.geo.LatLon
import java.time.Instant

/**
 * Exposition d'un candidat à la pluie le long de sa route.
 *
 * @param rainKm km cumulés sous pluie (non-orage)
 * @param stormKm km cumulés sous orage
 * @param unknownKm km cumulés où on n'a pas l'info
 * @param wetPoints points où la route est mouillée + sévérité ET moment estimé d'exposition
 * @param weatherMissing true si la météo n'est pas disponible ;
 *   signale un trajet SANS prévision (≠ trajet sec). Le scoring pénalise alors lourdement (jamais "optimal").
 */
data class Exposure(
    val rainKm: Double,
    val stormKm: Double,
    val unknownKm: Double,
    val wetPoints: List<Triple<LatLon, Instant, Severity>>,
    val weatherMissing: Boolean = false,
) {
    /**
     * Score combiné — sans prévision, pire que tout (jamais retenu comme optimal).
     * Sinon : orage = 10× pire que pluie.
     * rain_score = 1·km_pluie + 10·km_orage
     */
    val score: Double get() =
        if (weatherMissing) Double.POSITIVE_INFINITY else (10.0 * stormKm + rainKm)

    /** Sec : aucune donnée manquante + aucune pluie + aucun orage. */
    val isDry: Boolean get() = !weatherMissing && rainKm == 0.0 && stormKm == 0.0
}
