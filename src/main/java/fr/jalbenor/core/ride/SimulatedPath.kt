package fr.jalbenor.core.ride

import fr.jalbenor.core.geo.Geo
import fr.jalbenor.core.geo.LatLon

/**
 * Déplacement simulé à vitesse constante le long d'une liste d'étapes. Émet une suite de
 * positions le long de chaque segment.
 */
object SimulatedPath {

    /**
     * Positions successives d'un déplacement à [speedKmh] km/h, échantillonnées tous les [stepS]
     * secondes (donc ≈ [stepS]·[speedKmh]/3,6 m entre deux positions émises). Débute à la première
     * étape (émise telle quelle) et s'arrête sur la dernière. Sequence paresseuse ; une seule étape
     * produit cette seule position.
     */
    fun positions(
        stages: List<LatLon>,
        speedKmh: Double,
        stepS: Long,
    ): Sequence<LatLon> {
        require(stages.isNotEmpty()) { "Au moins une étape est requise" }
        require(speedKmh > 0 && stepS > 0) { "Vitesse et pas doivent être positifs" }
        // Metres between two emitted positions: 36 km/h with a 5 s step gives 10 m/s × 5 = 50 m.
        val stepM = speedKmh / 3.6 * stepS

        return sequence {
            yield(stages[0])
            var carry = 0.0 // distance parcourue depuis le dernier point émis
            for (si in 0 until stages.lastIndex) {
                val a = stages[si]
                val b = stages[si + 1]
                val segM = Geo.distanceM(a, b)
                // A zero-length segment is skipped because s / segM would divide by zero.
                if (segM == 0.0) continue // étapes confondues
                // The first sample on this segment sits stepM − carry in, so spacing stays stepM
                // across segment joins.
                var s = stepM - carry
                while (s < segM) {
                    yield(Geo.interpolate(a, b, s / segM))
                    s += stepM
                }
                // s − stepM is the last offset emitted (or −carry if none), so carry is the
                // distance walked since that point: segM 300, stepM 100 → 100 and 200 emitted,
                // carry 100.
                carry = segM - (s - stepM)
            }
            // Termine exactement sur la dernière étape.
            if (stages.size > 1) yield(stages.last())
        }
    }
}
