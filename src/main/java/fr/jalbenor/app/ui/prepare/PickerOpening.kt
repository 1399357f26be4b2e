package fr.jalbenor.app.ui.prepare

import java.time.LocalTime

/**
 * Point d'ouverture du sélecteur départ/arrivée : l'heure à préchoisir et si elle vise demain.
 */
data class PickerOpening(val time: LocalTime, val tomorrow: Boolean)
