package fr.jalbenor.core.ride

/** What the ride bubble shows on its first line. */
data class BubbleModel(
    /** Giant number or word: "47", "ICI", "GPS", "?". */
    val big: String,
    /** Small label under/beside it: "km au sec", "min sous la pluie", "à l'abri". */
    val small: String,
    val tone: Tone,
    /** "fiable" / "moyenne" / "incertaine", or null when unknown. */
    val confidence: String?,
    /** 0f..1f ring fill = confidence. */
    val ring: Float,
    /** Offline, or the last answer is stale. */
    val offline: Boolean,
)

/** Rain ahead once [km] more have been ridden: the dry distance shrinks, never below 0. */
fun RainAhead.after(km: Double): RainAhead {
    // Zero or negative distance leaves the value unchanged rather than growing the dry distance.
    if (km <= 0.0) return this
    return copy((dryKm - km).coerceAtLeast(0.0))
}
