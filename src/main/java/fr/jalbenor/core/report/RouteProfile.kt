package fr.jalbenor.core.report

import kotlinx.serialization.Serializable

/** Profil d'un trajet : suite de points échantillonnés le long + totaux. */
@Serializable
data class RouteProfile(
    val points: List<ProfilePoint>,
    /** Minutes de pluie sur tout le trajet. */
    val rainMin: Int,
    /** Minutes d'orage sur tout le trajet. */
    val stormMin: Int,
)
