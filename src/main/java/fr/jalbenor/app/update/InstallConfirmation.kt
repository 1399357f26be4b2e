package fr.jalbenor.app.update

import android.content.Intent

/** Install session waiting for the user to confirm through [intent]. */
internal data class InstallConfirmation(
    val sessionId: Int,
    val intent: Intent,
)
