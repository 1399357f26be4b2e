/*
 * Holds the night and day palettes as two MotoColors instances, and MotoTheme picks one from its
 * night flag.
 */
package fr.jalbenor.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Palettes nuit et jour.
 */
val NightColors = MotoColors(
    Color(0xFF12161B),
    Color(0xFF1B2129),
    Color(0xFF2A323C),
    Color(0xFF3A444F),
    Color(0xFFF2F1EC),
    Color(0xFFA3ADB8),
    Color(0xFFFFB400),
    Color(0xFF12161B),
    Color(0xFFFFB400),
    Color(0xFF4FE0B5),
    Color(0xFF4FE0B5),
    Color(0xFF4C9AFF),
    Color(0xFF8FBBFF),
    Color(0xFFB388FF),
    Color(0xFFD8C6FF),
    Color(0xFF4A5460),
)

/**
 * Arguments map to the MotoColors constructor by position, so reordering its parameters silently
 * swaps colours. The two palettes share some slots, such as the seventh and eighth, and differ in
 * the rest.
 */
val DayColors = MotoColors(
    Color(0xFFF4F1EC),
    Color(0xFFFFFFFF),
    Color(0xFFD9D4C8),
    Color(0xFFBDB6A6),
    Color(0xFF14181D),
    Color(0xFF55606B),
    Color(0xFFFFB400),
    Color(0xFF12161B),
    Color(0xFFA86300),
    Color(0xFF4FE0B5),
    Color(0xFF0A7A5A),
    Color(0xFF4C9AFF),
    Color(0xFF1F5FBF),
    Color(0xFFB388FF),
    Color(0xFF5B34B8),
    Color(0xFF9A9484),
)
