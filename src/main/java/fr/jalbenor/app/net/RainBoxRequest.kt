package fr.jalbenor.app.net

/** Zone demandée au radar de pluie, en degrés. */
data class RainBoxRequest(val south: Double, val west: Double, val north: Double, val east: Double)
