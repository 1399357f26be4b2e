/*
 * Connects the design system to Compose. MotoTheme picks a palette from the night flag, builds
 * dimensions for the button size and maps the palette onto a Material colour scheme. It then
 * provides palette, dimensions and typography through static composition locals around
 * MaterialTheme. Moto reads those locals, so its values follow the theme only inside MotoTheme's
 * content and fall back to these defaults elsewhere.
 */
package fr.jalbenor.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * When a static local's value changes, the whole provided subtree recomposes, which suits rarely
 * switched values such as night and day.
 */
private val LocalColors = staticCompositionLocalOf { NightColors }
private val LocalDimens = staticCompositionLocalOf { motoDimens(ButtonSize.GLOVES) }
private val LocalType = staticCompositionLocalOf { MotoTypography }

/**
 * Racine du design system. Traduit la palette et les dimensions en composition locals
 * et les branche sur un [MaterialTheme] sobre JalbeNor (pas le dynamic color d'écran).
 */
@Composable
fun MotoTheme(
    night: Boolean,
    size: ButtonSize,
    content: @Composable () -> Unit,
) {
    val colors = if (night) NightColors else DayColors
    // Keyed on size, so the dimensions are rebuilt only when the button size changes.
    val dimens = remember(size) { motoDimens(size) }
    // Both branches set the same roles, so the builder choice only decides the dark or light
    // defaults for Material roles left unset here.
    val scheme = if (night) {
        darkColorScheme(
            primary = colors.accent, onPrimary = colors.onAccent,
            background = colors.background, onBackground = colors.text,
            surface = colors.surface, onSurface = colors.text,
            outline = colors.outline, outlineVariant = colors.line,
        )
    } else {
        lightColorScheme(
            primary = colors.accent, onPrimary = colors.onAccent,
            background = colors.background, onBackground = colors.text,
            surface = colors.surface, onSurface = colors.text,
            outline = colors.outline, outlineVariant = colors.line,
        )
    }
    CompositionLocalProvider(
        LocalColors provides colors,
        LocalDimens provides dimens,
        LocalType provides MotoTypography,
    ) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

/** Accès au thème courant : `Moto.colors`, `Moto.type`, `Moto.dimens`. */
object Moto {
    val colors: MotoColors
        @Composable @ReadOnlyComposable get() = LocalColors.current
    val type: MotoType
        @Composable @ReadOnlyComposable get() = LocalType.current
    val dimens: MotoDimens
        @Composable @ReadOnlyComposable get() = LocalDimens.current
}
