package fr.jalbenor.core.shelter

import fr.jalbenor.core.geo.Geo
import fr.jalbenor.core.geo.LatLon
import java.io.InputStream
import kotlin.math.cos
import kotlin.math.floor

/**
 * Index spatial d'abris, en grille (cellule en degrés). Sert uniquement à trouver les
 * abris proches d'un point via [near]. La distance finale, elle, reste géodésique (Geo).
 */
class ShelterIndex(shelters: List<Shelter>, private val cellDeg: Double = 0.05) {
    private val cells: Map<Pair<Long, Long>, List<Shelter>>

    init {
        val m = LinkedHashMap<Pair<Long, Long>, MutableList<Shelter>>()
        for (s in shelters) {
            m.getOrPut(cellOf(s.pos.lat) to cellOf(s.pos.lon)) { mutableListOf() }.add(s)
        }
        cells = m
    }

    /**
     * floor, not truncation, so negative coordinates land in the right cell: with cellDeg 0.05,
     * -0.01 gives cell -1, not 0.
     */
    private fun cellOf(deg: Double): Long = floor(deg / cellDeg).toLong()

    /** Abris à moins de [radiusM] m de [p], triés par distance. */
    fun near(p: LatLon, radiusM: Double): List<Shelter> {
        if (cells.isEmpty()) return emptyList()
        // About 111,320 m per degree of latitude; 5000 m gives roughly 0.0449°.
        val dLat = radiusM / Geo.METERS_PER_DEG_LAT
        // The 0.01 floor on the cosine caps the longitude span near the poles, where it would
        // otherwise grow without bound.
        val dLon = dLat / cos(Math.toRadians(p.lat)).coerceAtLeast(0.01)
        val out = mutableListOf<Pair<Double, Shelter>>()
        var la = cellOf(p.lat - dLat)
        val laMax = cellOf(p.lat + dLat)
        val lo0 = cellOf(p.lon - dLon)
        val loMax = cellOf(p.lon + dLon)
        while (la <= laMax) {
            var lo = lo0
            while (lo <= loMax) {
                // The grid only narrows candidates; the exact geodesic distance decides inclusion,
                // so box corners beyond radiusM are dropped.
                for (s in cells[la to lo] ?: emptyList()) {
                    val d = Geo.distanceM(p, s.pos)
                    if (d <= radiusM) out.add(d to s)
                }
                lo++
            }
            la++
        }
        return out.sortedBy { it.first }.map { it.second }
    }

    companion object {
        /** Parse un TSV : lat\tlon\tkind\tname (sans en-tête, lignes vides ignorées). */
        fun readTsv(input: InputStream): ShelterIndex {
            val shelters = input.bufferedReader().useLines { lines ->
                lines.filter { it.isNotBlank() }.map { line ->
                    val f = line.split('\t')
                    // A fourth field is optional; a missing or empty name becomes null, and a bad
                    // number or unknown kind throws.
                    require(f.size >= 3) { "Ligne d'abri invalide : $line" }
                    Shelter(
                        pos = LatLon(f[0].toDouble(), f[1].toDouble()),
                        kind = ShelterKind.valueOf(f[2]),
                        name = f.getOrNull(3)?.takeIf { it.isNotEmpty() },
                    )
                }.toList()
            }
            return ShelterIndex(shelters)
        }
    }
}
