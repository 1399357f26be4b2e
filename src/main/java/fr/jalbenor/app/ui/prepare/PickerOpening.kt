package fr.jalbenor.app.ui.prepare

import java.time.LocalTime

/**
 * Ouverture du sélecteur d'heure de départ : l'heure à préchoisir et si elle vise demain.
 */
data class PickerOpening(val time: LocalTime, val tomorrow: Boolean)
