/*
 * Turns a BubbleStatus into the bubble's one-line French label, appending a rounded distance to
 * running stages when one is known.
 */
package fr.jalbenor.core.ride

import kotlin.math.roundToLong

object BubbleText {
    fun of(status: BubbleStatus): String = when (status) {
        is BubbleStatus.Running -> buildString {
            // The final stage shows "Arrivée" instead of a counter: with 3 stages, index 2 is
            // last, while index 0 gives "Étape 1/3".
            val isLast = status.stageIndex >= status.stageCount - 1
            append(if (isLast) "Arrivée" else "Étape ${status.stageIndex + 1}/${status.stageCount}")
            status.distanceToStageM?.let { d -> append(" · ${distance(d)}") }
        }
        BubbleStatus.Arrived -> "Arrivé"
        BubbleStatus.GpsLost -> "GPS perdu"
        is BubbleStatus.Error -> status.message
    }

    // Arrondi à 10 m ; au-delà de 1 000 m arrondis, affichage en km.
    private fun distance(meters: Double): String {
        // The km branch rounds the raw meters, so 995 m rounds to 1000 and shows "1 km", while 994
        // m gives "990 m".
        val rounded = (meters / 10.0).roundToLong() * 10
        return if (rounded < 1_000) "$rounded m"
        else "${(meters / 1_000.0).roundToLong()} km"
    }
}
