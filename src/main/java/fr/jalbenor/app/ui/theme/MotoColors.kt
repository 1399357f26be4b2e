package fr.jalbenor.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Rôles de couleur de l'app, dans l'ordre des palettes de `Palette.kt`.
 */
data class MotoColors(
    val background: Color,
    val surface: Color,
    val line: Color,
    val outline: Color,
    val text: Color,
    val textSecondary: Color,
    val accent: Color,
    val onAccent: Color,
    val accentText: Color,
    val dry: Color,
    val dryText: Color,
    val rain: Color,
    val rainText: Color,
    val storm: Color,
    val stormText: Color,
    val uncertain: Color,
) {
    /** Hachures posées sur un aplat orage : la variante texte, qui s'en détache. */
    val stormHatch: Color get() = stormText
}
