@file:JvmName("BubbleModelKt")

package fr.jalbenor.core.ride

/** Rain ahead once [km] more have been ridden: the dry distance shrinks, never below 0. */
fun RainAhead.after(km: Double): RainAhead {
    // Zero or negative distance leaves the value unchanged rather than growing the dry distance.
    if (km <= 0.0) return this
    return copy((dryKm - km).coerceAtLeast(0.0))
}
