package fr.jalbenor.app.ui.result

/**
 * Une ligne de la timeline : heure, lieu, verdict.
 */
data class CheckpointRow(
    val time: String,
    val place: String,
    val condition: String,
    val kind: CheckpointKind,
)
