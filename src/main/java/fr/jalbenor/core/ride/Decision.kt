package fr.jalbenor.core.ride

import fr.jalbenor.core.shelter.Shelter
import kotlinx.serialization.Serializable

/**
 * Une décision, avec son [message] et, selon le cas, l'abri et les délais associés.
 */
@Serializable
data class Decision(
    val kind: DecisionKind,
    val message: String,
    val shelter: Shelter? = null,
    val shelterInM: Double? = null,
    val waitMin: Int? = null,
    val rainInMin: Int? = null,
    val rainRidingMin: Int? = null,
    val detourExtraMin: Int? = null,
    val exposureScore: Double = 0.0,
    val pauseStartedAt: String? = null,
)
