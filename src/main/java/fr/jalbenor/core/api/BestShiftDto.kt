package fr.jalbenor.core.api

import kotlinx.serialization.Serializable

/** Meilleur départ décalé : [departure] est un instant ISO-8601. */
@Serializable
data class BestShiftDto(val departure: String)
