package fr.jalbenor.app.overlay

import android.content.Context
import android.graphics.Typeface
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.res.ResourcesCompat
import fr.jalbenor.app.R
import fr.jalbenor.app.ui.theme.DayColors
import fr.jalbenor.app.ui.theme.NightColors
import fr.jalbenor.core.ride.Tone

/**
 * Night/day palette and Barlow font loading for the overlay views.
 */
internal class OverlayStyle(context: Context, val night: Boolean) {

  val colors = if (night) NightColors else DayColors

  val numberFont: Typeface = font(context, R.font.barlow_condensed_bold)
  val boldFont: Typeface = font(context, R.font.barlow_semibold)
  val textFont: Typeface = font(context, R.font.barlow_regular)

  /** Bubble fill: the background colour at night, the surface colour by day. */
  val bubbleFill: Int get() = (if (night) colors.background else colors.surface).toArgb()

  fun tone(tone: Tone): Int = when (tone) {
    Tone.DRY -> colors.dry
    Tone.RAIN -> colors.rain
    Tone.STORM -> colors.storm
    Tone.ACTION -> colors.accent
    Tone.UNKNOWN -> colors.uncertain
  }.toArgb()

  /** Tone colour variant for text and icons; `tone()` remains for fills and chips. */
  fun toneText(tone: Tone): Int = when (tone) {
    Tone.DRY -> colors.dryText
    Tone.RAIN -> colors.rainText
    Tone.STORM -> colors.stormText
    Tone.ACTION -> colors.accentText
    Tone.UNKNOWN -> colors.textSecondary
  }.toArgb()

  /**
   * A font that fails to load falls back to the default bold face, so every overlay font, regular
   * ones included, then renders bold.
   */
  private fun font(context: Context, id: Int): Typeface =
      ResourcesCompat.getFont(context, id) ?: Typeface.DEFAULT_BOLD
}
