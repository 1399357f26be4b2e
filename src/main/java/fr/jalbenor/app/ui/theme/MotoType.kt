/*
 * Defines the app's text styles by role rather than by size. A data class names six roles, two
 * Barlow font families are loaded from bundled font resources, and one MotoTypography instance
 * fills every role. MotoTheme provides that instance, and composables read it through Moto.type.
 */
package fr.jalbenor.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import fr.jalbenor.app.R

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

/**
 * Declares only the Normal, Medium and SemiBold weights, which are the only weights the reading
 * styles below ask of this family.
 */
val barlow = FontFamily(
    Font(R.font.barlow_regular, FontWeight.Normal),
    Font(R.font.barlow_medium, FontWeight.Medium),
    Font(R.font.barlow_semibold, FontWeight.SemiBold),
)

/**
 * Declares only SemiBold and Bold, matching the weights used by the title, verdict and big-number
 * styles.
 */
val barlowCondensed = FontFamily(
    Font(R.font.barlow_condensed_semibold, FontWeight.SemiBold),
    Font(R.font.barlow_condensed_bold, FontWeight.Bold),
)

/**
 * Headline roles use the condensed family at 24 to 34 sp, while reading text uses regular Barlow,
 * stepping down from 17 to 15 to 13 sp.
 */
val MotoTypography = MotoType(
    screenTitle = TextStyle(fontFamily = barlowCondensed, fontWeight = FontWeight.Bold, fontSize = 28.sp),
    verdict = TextStyle(fontFamily = barlowCondensed, fontWeight = FontWeight.Bold, fontSize = 24.sp),
    bigNumber = TextStyle(fontFamily = barlowCondensed, fontWeight = FontWeight.SemiBold, fontSize = 34.sp),
    body = TextStyle(fontFamily = barlow, fontWeight = FontWeight.Medium, fontSize = 17.sp),
    secondary = TextStyle(fontFamily = barlow, fontWeight = FontWeight.Normal, fontSize = 15.sp),
    mention = TextStyle(fontFamily = barlow, fontWeight = FontWeight.Normal, fontSize = 13.sp),
)
