package fr.jalbenor.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Taille des boutons : normale, ou grande pour les gants. */
enum class ButtonSize { NORMAL, GLOVES }

/** Dimensions du design system. */
data class MotoDimens(
    val screenPadding: Dp,
    val primaryButton: Dp,
    val secondaryButton: Dp,
    val cornerRadius: Dp,
    val chart: Dp,
)

/**
 * GLOVES enlarges the button heights (72/60 dp against 56/48 dp) and the corner radius. Screen
 * padding and chart height stay the same.
 */
fun motoDimens(size: ButtonSize): MotoDimens = when (size) {
    ButtonSize.GLOVES -> MotoDimens(16.dp, 72.dp, 60.dp, 16.dp, 200.dp)
    ButtonSize.NORMAL -> MotoDimens(16.dp, 56.dp, 48.dp, 12.dp, 200.dp)
}
