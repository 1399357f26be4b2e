package fr.jalbenor.core.ride

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, so renaming one changes the format.
 */
@Serializable
data class RainAhead(
    val dryKm: Double,          // distance to the nearest wet point
    val startsInMin: Int?,
    val lastsMin: Int?,         // duration of the rainy stretch
    val storm: Boolean,
)
