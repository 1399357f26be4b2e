package fr.jalbenor.app.ui.theme

import androidx.compose.ui.text.TextStyle

/**
 * Système typographique sémantique.
 */
data class MotoType(
    val screenTitle: TextStyle,
    val verdict: TextStyle,
    val bigNumber: TextStyle,
    val body: TextStyle,
    val secondary: TextStyle,
    val mention: TextStyle,
)
