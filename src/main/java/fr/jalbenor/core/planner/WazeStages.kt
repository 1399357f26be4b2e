package fr.jalbenor.core.planner

import fr.jalbenor.core.geo.Geo
import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.routing.Route
import fr.jalbenor.core.routing.RoutePoint

import kotlin.math.abs

/**
 * Jalons à transmettre à Waze : on ponctue les tronçons où le trajet retenu s'écarte du trajet
 * direct, puis on termine par la destination finale. Là où les deux trajets se confondent, rien
 * n'est ajouté.
 */
object WazeStages {

    private const val SAMPLE_STEP_M  = 500.0        // pas de rééchantillonnage du trajet retenu
    private const val DIRECT_STEP_M  = 250.0        // pas de rééchantillonnage du trajet direct
    private const val MIN_STAGE_GAP_M = 2_000.0

    /**
     * [planned] = le trajet retenu ; [direct] = le trajet direct de référence ;
     * [divergeM] = l'écart au-delà duquel un point du trajet retenu est considéré comme divergent ;
     * [spacingM] = l'espacement des jalons sur un long tronçon divergent.
     *
     * @return les jalons placés sur les tronçons divergents (hors abords du départ et de l'arrivée),
     *  suivis de la destination finale.
     */
    fun place(
        planned: Route,
        direct: Route,
        divergeM: Double = 1_000.0,
        spacingM: Double = 15_000.0,
    ): List<LatLon> {
        val samples = planned.resample(SAMPLE_STEP_M)
        val directSamples = direct.resample(DIRECT_STEP_M)
        // A sample diverges when its nearest direct sample, taken every 250 m, is more than
        // divergeM away.
        val divergent = samples.map { p -> directSamples.minOf { Geo.distanceM(it.pos, p.pos) } > divergeM }
        // first() and last() throw on a route without points.
        val from = planned.points.first().pos
        val to   = planned.points.last().pos

        val placed = mutableListOf<Double>()
        var i = 0
        while (i < samples.size) {
            if (!divergent[i]) { i++; continue }
            // j advances to the last sample of the contiguous divergent run starting at i.
            var j = i; while (j + 1 < samples.size && divergent[j + 1]) j++

            val start = samples[i].distFromStartM
            val end   = samples[j].distFromStartM

            if (end - start < SHORT_RUN_M) {
                placed += (start + end) / 2.0   // trop court : un seul jalon, au milieu
            } else {
                var k = start + FIRST_OFFSET_M
                // With start 0, end 40 km and spacing 15 km, stages fall at 2, 17 and 32 km, then
                // at 40 km.
                while (k < end) { placed += k; k += spacingM }
                // placed also holds earlier runs, so this drops only a stage closer than 2 km to
                // this run's end.
                if (placed.isNotEmpty() && end - placed.last() < MIN_STAGE_GAP_M) placed.removeAt(placed.lastIndex)
                placed += end                        // jalon en fin de tronçon
            }
            i = j + 1
        }

        // Un jalon proche d'un bout est inutile (la destination parle déjà pour lui). On ne borne que
        // nos jalons : le point final n'est jamais ôté.
        val stages = placed
            .map { at -> samples.minBy { abs(it.distFromStartM - at) }.pos }
            .filter { Geo.distanceM(from, it) >= MIN_FROM_ENDS_M && Geo.distanceM(to, it) >= MIN_FROM_ENDS_M }

        // The destination is always appended, so the list is never empty.
        return stages + to
    }

    /** Distance entre le début d'un long tronçon divergent et son premier jalon. */
    private const val FIRST_OFFSET_M = 2_000.0

    /** Un tronçon divergent plus court que cela ne reçoit qu'un jalon, en son milieu. */
    private const val SHORT_RUN_M     = 4_000.0

    private const val MIN_FROM_ENDS_M = 1_000.0
}
