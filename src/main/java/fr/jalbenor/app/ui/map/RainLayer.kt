package fr.jalbenor.app.ui.map

import kotlin.math.roundToInt

/** Durée lisible : « 42 min », « 2 h », « 2 h 05 ». */
fun offsetText(minutes: Long): String =
    when {
        // Examples: 42 gives "42 min", 120 gives "2 h", 125 gives "2 h 05".
        minutes < 60 -> "$minutes min"
        minutes % 60 == 0L -> "${minutes / 60} h"
        else -> "${minutes / 60} h ${(minutes % 60).toString().padStart(2, '0')}"
    }

/** Position du curseur arrondie à l'image la plus proche, bornée au nombre d'images. */
fun snapFrameIndex(
    value: Float,
    count: Int,
): Int =
    if (count <= 0) 0 else value.roundToInt().coerceIn(0, count - 1)
