package fr.jalbenor.app.ui.chart

import fr.jalbenor.core.planner.ConfidenceLevel

/** Une bande de confiance : de [fromMin] à [toMin] (min), avec son niveau [confidence]. */
data class Band(val fromMin: Double, val toMin: Double, val confidence: ConfidenceLevel)
