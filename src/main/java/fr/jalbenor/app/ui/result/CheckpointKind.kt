package fr.jalbenor.app.ui.result

/**
 * Archétype visuel d'un checkpoint.
 */
enum class CheckpointKind { DRY, RAIN, STORM, UNCERTAIN }
