package fr.jalbenor.core.report

/** Soleil : élévation et azimut en degrés. Élévation > 0 = au-dessus de l'horizon. */
data class Sun(val elevationDeg: Double, val azimuthDeg: Double)
