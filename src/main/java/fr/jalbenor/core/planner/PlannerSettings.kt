package fr.jalbenor.core.planner

/**
 * Réglages de l'algorithme : seuils pluie/orage, marge de temps, pas de grille et de recherche,
 * priorités, décalages de départ testés et budget de temps.
 */
data class PlannerSettings(
    /** Détour max accepté (%). */
    val maxDetourPct: Double = 15.0,
    /** Plafond de détour pour la recherche d'alternatives (%). Par défaut égal à [maxDetourPct]. */
    val searchMaxDetourPct: Double = maxDetourPct,
    /** Seuil au-dessus duquel un point est considéré “PLUIE” (mm/h). */
    val rainThresholdMmH: Double = 0.3,
    /** Seuil au-dessus duquel un point est considéré “ORAGE” (mm/h). */
    val stormThresholdMmH: Double = 8.0,
    /** Marge de temps (s). */
    val timeMarginS: Long = 30L * 60,
    /** Espacement de la grille (m). */
    val gridSpacingM: Double = 10_000.0,
    /** Pas le long du couloir (m). */
    val corridorStepM: Double = 5_000.0,
    /** Marge autour de la zone de recherche (m). */
    val searchMarginM: Double = 40_000.0,
    /** Nombre d'itérations. */
    val iterations: Int = 4,
    /** Priorité accordée à la pluie. */
    val rainPriority: Double = 0.1,
    /** Priorité accordée à l'orage. */
    val stormPriority: Double = 0.01,
    /** Rayon de la zone tampon autour d'un orage (m). */
    val stormBufferM: Double = 10_000.0,
    /** Décalages de départ testés (minutes). */
    val departureShiftsMin: List<Int> = listOf(15, 30, 45, 60, 90, 120),
    /** Décalages de départ testés en mode bande (minutes). Vide par défaut. */
    val departureStripShiftsMin: List<Int> = emptyList(),
    /** Pas d'échantillonnage (m). */
    val sampleStepM: Double = 1_000.0,
    /** Budget de temps total (s). */
    val deadlineS: Long = 30L,
)
