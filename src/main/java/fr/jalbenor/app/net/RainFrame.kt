package fr.jalbenor.app.net

import java.time.Instant

/** Une image du radar de pluie : mesurée ([radar]) ou prévue, à l'instant [time]. */
data class RainFrame(val id: String, val time: Instant, val radar: Boolean)
