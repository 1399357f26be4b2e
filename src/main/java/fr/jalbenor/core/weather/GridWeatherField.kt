package fr.jalbenor.core.weather

import fr.jalbenor.core.geo.BoundingBox
import fr.jalbenor.core.geo.LatLon
import java.time.Instant
import kotlin.math.roundToInt

/**
 * Champ météo sur grille régulière ; sampling en O(1) par voisin le plus proche.
 *
 * Conventions :
 *  - grille : minLat + r*dLat, minLon + c*dLon, r in [0, rows), c in [0, cols) ;
 *  - tableaux 2D : rainMmH/weatherCode [cellule][index temporel], cellule = (r * cols + c) ;
 *  - axe temporel : start + k * stepS  (s).
 */
class GridWeatherField(
    private val minLat: Double,
    private val minLon: Double,
    private val dLat: Double,
    private val dLon: Double,
    private val rows: Int,
    private val cols: Int,
    private val start: Instant,
    private val stepS: Long,
    private val rainMmH: Array<FloatArray>,
    private val weatherCode: Array<IntArray>,
    override val issuedAt: Instant? = null,
    /** Segments nowcast, du plus ancien au plus récent. */
    override val nowcasts: List<NowcastSpan> = emptyList(),
) : WeatherField {

    /** Construit avec un unique nowcast. */
    constructor(
        minLat: Double,
        minLon: Double,
        dLat: Double,
        dLon: Double,
        rows: Int,
        cols: Int,
        start: Instant,
        stepS: Long,
        rainMmH: Array<FloatArray>,
        weatherCode: Array<IntArray>,
        issuedAt: Instant?,
        nowcastUntil: Instant?,
        nowcastIssuedAt: Instant?,
    ) : this(
        minLat, minLon, dLat, dLon, rows, cols, start, stepS, rainMmH, weatherCode,
        issuedAt,
        singleSpan(nowcastUntil, nowcastIssuedAt),
    )

    /**
     * The corners are cell centres, so the box is one cell smaller than the area sample() accepts.
     */
    override val bounds = BoundingBox(minLat, minLon, minLat + (rows - 1) * dLat, minLon + (cols - 1) * dLon)

    override fun sample(p: LatLon, t: Instant): WeatherSample? {
        // Nearest-neighbour rounding: a point within half a cell outside the edge still maps to
        // row 0 or the last row.
        val r = ((p.lat - minLat) / dLat).roundToInt()
        val c = ((p.lon - minLon) / dLon).roundToInt()
        if (r !in 0 until rows || c !in 0 until cols) return null
        // Rounds to the nearest step, so t up to stepS/2 before or after a step reads that step;
        // issuedAtFor relies on the same half-step.
        val h = ((t.epochSecond - start.epochSecond).toDouble() / stepS).roundToInt()
        val cell = r * cols + c
        // Series length may differ per cell, so the bound is checked against this cell's array.
        if (h < 0 || h >= rainMmH[cell].size) return null
        val rain = rainMmH[cell][h]
        // NaN marks a missing value and yields null, the same as a point off the grid.
        if (rain.isNaN()) return null // pas de donnée pour cette cellule à cette heure
        return WeatherSample(rainMmPerHour = rain.toDouble(), thunder = weatherCode[cell][h] in THUNDER_CODES)
    }

    /** Centres des cellules, ligne par ligne (ordre r * cols + c). */
    val cellCenters: List<LatLon> get() = (0 until rows).flatMap { r -> (0 until cols).map { c ->
        LatLon(minLat + r * dLat, minLon + c * dLon)
    } }

    /** Demi-tailles d'une cellule en degrés (dLat/2, dLon/2). */
    val cellHalfSizeDeg: Pair<Double, Double> get() = dLat / 2.0 to dLon / 2.0

    /** L'instant où sample(*, t) obtient sa valeur — même logique d'arrondi que sample(). */
    override fun issuedAtFor(t: Instant): Instant? =
        issuedAtFor(t, stepS / 2)

    companion object {
        /** Codes WMO 95/96/99 : orages. */
        val THUNDER_CODES = setOf(95, 96, 99)
    }
}
