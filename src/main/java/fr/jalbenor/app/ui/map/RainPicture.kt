package fr.jalbenor.app.ui.map

import fr.jalbenor.app.net.RainImage

/** Une image prête et sa clé. */
class RainPicture(
    val key: String,
    val image: RainImage,
)
