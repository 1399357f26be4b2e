package fr.jalbenor.app.overlay

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import fr.jalbenor.core.ride.BubbleModel
import fr.jalbenor.core.ride.CardModel

/**
 * The ride's windows over Waze (system alert windows, overlay permission needed): the bubble,
 * and the decision card when the ride loop asks for it.
 */
internal class RideOverlay(private val context: Context, night: Boolean, private val scale: Float) {

  private val windows = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
  private val style = OverlayStyle(context, night)
  private val density = context.resources.displayMetrics.density

  private val big = text(style.numberFont, 34f)
  private val small = text(style.boldFont, 14f)
  private val line = text(style.textFont, 14f)
  private val notice = text(style.textFont, 13f)
  private val frame = GradientDrawable().apply { cornerRadius = 20 * density }
  private val bubble = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    val pad = (12 * density).toInt()
    setPadding(pad, pad, pad, pad)
    background = frame
    listOf(big, small, line, notice).forEach(::addView)
  }
  private var card: View? = null

  private fun text(face: Typeface, sp: Float) = TextView(context).apply {
    typeface = face
    setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
    setTextColor(style.colors.text.toArgb())
  }

  /** A window of [width] over the other apps, at [gravity], that never takes the keyboard. */
  private fun params(width: Int, gravity: Int) = WindowManager.LayoutParams(
      width, ViewGroup.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
      PixelFormat.TRANSLUCENT,
  ).also {
    it.gravity = gravity
    it.x = (8 * density).toInt()
    it.y = (8 * density).toInt()
  }

  fun show() = windows.addView(bubble, params(ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))

  /** The bubble: [model]'s number and label in its tone, the stage [status], an optional [note]. */
  fun update(model: BubbleModel, status: String, note: String?) {
    big.text = model.big
    big.setTextColor(style.toneText(model.tone))
    small.text = model.small
    line.text = status
    notice.text = note.orEmpty()
    notice.visibility = if (note == null) View.GONE else View.VISIBLE
    frame.setColor(style.bubbleFill)
    frame.setStroke((2 * density).toInt(), style.tone(model.tone))
    bubble.alpha = if (model.offline) 0.7f else 1f
  }

  /** Shows [model] in place of any card shown; « Je suis équipé » calls [onEquipped]. */
  fun showCard(model: CardModel, onEquipped: () -> Unit) {
    hideCard()
    val view = DecisionCardView(context, style, scale, model, { hideCard(); onEquipped() }, ::hideCard)
    windows.addView(view, params(ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM))
    card = view
  }

  fun hideCard() {
    card?.let(windows::removeView)
    card = null
  }

  fun remove() {
    hideCard()
    windows.removeView(bubble)
  }
}
