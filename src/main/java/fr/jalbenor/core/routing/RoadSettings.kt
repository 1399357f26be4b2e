package fr.jalbenor.core.routing

/**
 * Préférences de routes pour le calcul d'itinéraire.
 *
 * @param avoidMotorways `road_class == MOTORWAY` GH.
 * @param avoidTolls     `toll != NO` GH.
 * @param curviness      `curvature > 0.9` GH. 0 = pas de biais → omis de la requête.
 */
data class RoadSettings(
    val avoidMotorways: Boolean = true,
    val avoidTolls: Boolean = true,
    /** 0.0..1.0. 0 = aucun biais, option omise. */
    val curviness: Double = 0.0,
)
