package fr.jalbenor.core.ride

import fr.jalbenor.core.geo.Geo
import fr.jalbenor.core.geo.LatLon

/**
 * Machine à états sur un parcours ordonné d'étapes.
 *
 * Pure (aucune API Android) : elle ne fait que transitionner à chaque fix GPS.
 */
class StageTracker(
    private val stages: List<LatLon>,
    private val reachedRadiusM: Double = 300.0,
    /** Précision GPS max exploitable ; au-delà le fix est ignoré. */
    private val maxAccuracyM: Float = 100f,
    /** Étape par laquelle la tournée (re)commence. */
    private val startIndex: Int = 0,
) {
    /** Index de l'étape vers laquelle on se dirige. */
    private var index = startIndex.coerceIn(0, stages.lastIndex)

    init {
        require(stages.isNotEmpty()) { "Au moins une étape (la destination) est requise" }
    }

    private var arrived = false

    /** Étape en cours, ou null si le parcours est terminé. */
    val current: LatLon? get() = if (arrived) null else stages[index]

    /** Déclenche le départ vers la première étape. */
    fun start(): StageEvent.GoTo {
        // Restarting also clears arrived, so a finished tracker can run again from startIndex.
        index = startIndex.coerceIn(0, stages.lastIndex)
        arrived = false
        return StageEvent.GoTo(stages[index], index)
    }

    /**
     * Consomme un fix GPS. Retourne un [StageEvent] si quelque chose a changé,
     * sinon null (fix ignoré, aucune étape atteinte, ou parcours déjà terminé).
     *
     * Deux cas distincts à ne pas confondre :
     *  - **sauter** une étape intermédiaire : on passe à l'étape suivante et un
     *    [StageEvent.GoTo] est émis ;
     *  - atteindre la **destination** : seul à émettre [StageEvent.Arrived], fin de tournée.
     */
    fun onFix(fix: Fix): StageEvent? {
        if (arrived) return null
        if (fix.accuracyM > maxAccuracyM) return null // GPS flou : on n'avance pas sur un faux fix
        // The index on entry, used to decide whether a GoTo is due.
        val entryIndex = index
        // One fix may pass several stages at once; the loop ends because index only grows and the
        // last stage either returns Arrived or falls to else.
        while (true) {
            val d = Geo.distanceM(fix.pos, stages[index])
            when {
                d <= reachedRadiusM -> {
                    if (index == stages.lastIndex) {
                        arrived = true
                        return StageEvent.Arrived
                    }
                    index++
                }
                // The bound check must come first: isSkipped reads stages[index + 1].
                index < stages.lastIndex && isSkipped(fix.pos, d) -> index++
                else -> return if (index != entryIndex)
                    StageEvent.GoTo(stages[index], index)
                else
                    null
            }
        }
    }

    /**
     * Vrai si l'étape suivante est plus proche que l'étape [index], et plus proche que ne l'est
     * l'étape [index] elle-même : l'étape courante a été dépassée sans être atteinte.
     */
    private fun isSkipped(pos: LatLon, dCurrent: Double): Boolean {
        val dNext = Geo.distanceM(pos, stages[index + 1])
        // Both conditions are needed: being nearer the next stage than the current one alone also
        // holds before the current stage is reached when the two are close.
        return dNext < dCurrent &&
            dNext < Geo.distanceM(stages[index], stages[index + 1])
    }
}
