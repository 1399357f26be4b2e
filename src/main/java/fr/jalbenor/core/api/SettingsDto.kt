package fr.jalbenor.core.api

import fr.jalbenor.core.planner.RainTolerance
import kotlinx.serialization.Serializable

/** Réglages partiels : chaque champ est optionnel et vaut null par défaut. */
@Serializable
data class SettingsDto(
    val maxDetourPct: Double? = null,
    val tolerance: RainTolerance? = null,
    val avoidMotorways: Boolean? = null,
    val avoidTolls: Boolean? = null,
    val curviness: Double? = null,
    val maxShelterWaitMin: Int? = null,
)
