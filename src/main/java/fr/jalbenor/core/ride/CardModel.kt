package fr.jalbenor.core.ride

/** Modèle de carte ride, prêt à dessiner — texte et couleur décidés ici. */
data class CardModel(
    val chip: String?,
    val title: String,
    val line: String?,
    val message: String,
    val tone: Tone,
    val showEquippedButton: Boolean,
)
