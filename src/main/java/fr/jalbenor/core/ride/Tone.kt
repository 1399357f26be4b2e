package fr.jalbenor.core.ride

/**
 * Conseil synthétique de la tournée. [UNKNOWN] = indéterminé.
 */
enum class Tone { DRY, RAIN, STORM, ACTION, UNKNOWN }
