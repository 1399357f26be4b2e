package fr.jalbenor.app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.graphics.toArgb
import fr.jalbenor.core.ride.CardModel

/**
 * Decision card drawn directly on a [Canvas]: an optional tone chip, a title with an optional
 * second line, the message and, when requested, a "Je suis équipé" button below the message.
 *
 * Sizing: width fills the given width; the height follows the message's wrapped height, which is
 * capped (with ellipsis) so the card stays within 45 % of the screen height. Tapping the button
 * calls [onEquipped]; any other tap calls [onDismiss].
 */
internal class DecisionCardView(
    context: Context,
    private val style: OverlayStyle,
    private val scale: Float, // size factor for the button and its label
    private val model: CardModel,
    private val onEquipped: () -> Unit,
    private val onDismiss: () -> Unit,
) : View(context) {

  private val density = resources.displayMetrics.density
  private val scaledDensity = resources.displayMetrics.scaledDensity
  private fun dp(v: Float) = v * density
  private fun sp(v: Float) = v * scaledDensity

  private val colors = style.colors
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val box = RectF()
  private val buttonRect = RectF()
  private val chipPx = dp(64f)

  private val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    typeface = this@DecisionCardView.style.numberFont; textSize = sp(32f); color = colors.text.toArgb()
  }
  private val linePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    typeface = this@DecisionCardView.style.textFont; textSize = sp(16f); color = colors.textSecondary.toArgb()
  }
  private val messagePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    typeface = this@DecisionCardView.style.textFont; textSize = sp(17f); color = colors.text.toArgb()
  }
  private val padH = dp(18f)
  private val padV = dp(18f)
  private val gap = dp(14f)
  private val buttonH get() = dp(68f) * scale

  private var titleLayout: StaticLayout? = null
  private var lineLayout: StaticLayout? = null
  private var messageLayout: StaticLayout? = null

  private fun layout(text: String, p: TextPaint, width: Int): StaticLayout =
      StaticLayout.Builder.obtain(text, 0, text.length, p, width.coerceAtLeast(1))
          .setAlignment(Layout.Alignment.ALIGN_NORMAL)
          .build()

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val w = MeasureSpec.getSize(widthMeasureSpec)
    // Width left for text after horizontal padding; with a chip, the title and second line also
    // lose the chip diameter plus one gap, e.g. 360 px wide at density 2 gives 288 px inner and
    // 132 px for the head.
    val inner = (w - padH * 2).toInt()
    val headWidth = if (model.chip != null) inner - (chipPx + gap).toInt() else inner
    titleLayout = layout(model.title, titlePaint, headWidth)
    lineLayout = model.line?.let { layout(it, linePaint, headWidth) }

    val capHeight = resources.displayMetrics.heightPixels * 0.45f
    // Header height is the taller of the chip and the stacked title, second line and a 2 dp
    // spacer; onDraw recomputes it the same way, so both must change together.
    val headH = maxOf(if (model.chip != null) chipPx else 0f,
        (titleLayout!!.height + (lineLayout?.height ?: 0) + dp(2f)))
    // Fixed chrome around the message: top pad + head + gap + bottom pad (+ button block).
    val chrome = padV + headH + gap + padV + if (model.showEquippedButton) gap + buttonH else 0f
    val available = capHeight - chrome

    // Cap the message to the lines that fit; the rest is ellipsized.
    var msg = layout(model.message, messagePaint, inner)
    // Average line height of the unconstrained layout; coerceAtLeast guards an empty message that
    // reports zero lines.
    val perLine = msg.height / msg.lineCount.coerceAtLeast(1)
    // Always allows at least one line, so the card may exceed the 45 % cap when the chrome alone
    // fills it. Example: 800 px available and 40 px per line gives 20 lines.
    val maxLines = (available / perLine.coerceAtLeast(1)).toInt().coerceAtLeast(1)
    if (msg.lineCount > maxLines) {
      // Rebuilt only when the message overflows; END ellipsis marks the cut on the last kept line.
      msg = StaticLayout.Builder.obtain(
          model.message, 0, model.message.length, messagePaint, inner.coerceAtLeast(1))
          .setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END).build()
    }
    messageLayout = msg

    // Accessibility services read the title and the full message, even when the drawn message is
    // truncated.
    contentDescription = model.title + ". " + model.message
    val contentH = padV + headH + gap + msg.height + padV +
        if (model.showEquippedButton) gap + buttonH else 0f
    setMeasuredDimension(w, contentH.toInt())
  }

  override fun onDraw(canvas: Canvas) {
    // Nothing is drawn before the first measure pass has built the layouts.
    val head = titleLayout ?: return
    val tone = style.tone(model.tone)

    // Background-filled bubble with a 2 dp tone-coloured border.
    val inset = dp(2f) / 2f
    box.set(inset, inset, width - inset, height - inset)
    paint.style = Paint.Style.FILL
    paint.color = colors.background.toArgb()
    canvas.drawRoundRect(box, dp(24f), dp(24f), paint)
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = dp(2f)
    paint.color = tone
    canvas.drawRoundRect(box, dp(24f), dp(24f), paint)

    // Header row: optional tone chip + title + optional second line.
    val headH = maxOf(if (model.chip != null) chipPx else 0f,
        (head.height + (lineLayout?.height ?: 0) + dp(2f)))
    var textLeft = padH
    val chip = model.chip
    if (chip != null) {
      paint.style = Paint.Style.FILL
      paint.color = tone
      canvas.drawCircle(padH + chipPx / 2f, padV + headH / 2f, chipPx / 2f, paint)
      paint.color = colors.onAccent.toArgb()
      paint.textAlign = Paint.Align.CENTER
      paint.typeface = style.numberFont
      // A chip with exactly one space draws as a large value over a small label; any other text is
      // drawn on one line, scaled to fit.
      val parts = chip.split(' ')
      if (parts.size == 2) {
        paint.textSize = fitText(parts[0], sp(30f), chipPx - dp(12f))
        canvas.drawText(parts[0], padH + chipPx / 2f, padV + headH / 2f + dp(2f),
            paint)
        paint.typeface = style.boldFont
        paint.textSize = fitText(parts[1], sp(12f), chipPx - dp(12f))
        canvas.drawText(parts[1], padH + chipPx / 2f, padV + headH / 2f + dp(16f),
            paint)
      } else {
        paint.textSize = fitChip(chip)
        canvas.drawText(chip, padH + chipPx / 2f,
            padV + headH / 2f + paint.textSize / 3f, paint)
      }
      // The shared paint keeps its alignment between draws, so it is reset for the next user.
      paint.textAlign = Paint.Align.LEFT
      textLeft = padH + chipPx + gap
    }

    canvas.save()
    val headTop = padV + (headH - head.height - (lineLayout?.height ?: 0) - dp(2f)) / 2f
    canvas.translate(textLeft, headTop)
    head.draw(canvas)
    lineLayout?.let {
      // Restoring and saving again drops the title translation so the second line is placed from
      // the head origin rather than relative to it.
      canvas.restore()
      canvas.save()
      canvas.translate(textLeft, headTop + head.height + dp(2f))
      it.draw(canvas)
    }
    canvas.restore()

    // Message (uses the measured, possibly line-capped, layout).
    var y = padV + headH + gap
    val body = messageLayout
    if (body != null) {
      canvas.save()
      canvas.translate(padH, y)
      body.draw(canvas)
      canvas.restore()
      y += body.height
    }

    // Confirmation button when requested.
    if (model.showEquippedButton) {
      val by = y + gap
      // Stored so onTouchEvent can hit-test against the drawn button; it only updates when
      // drawing.
      buttonRect.set(padH, by, width - padH, by + buttonH)
      paint.style = Paint.Style.FILL
      paint.color = colors.accent.toArgb()
      canvas.drawRoundRect(buttonRect, dp(14f), dp(14f), paint)
      paint.color = colors.onAccent.toArgb()
      paint.typeface = style.boldFont
      paint.textSize = fitText("Je suis équipé", sp(22f) * scale, buttonRect.width() - dp(16f))
      paint.textAlign = Paint.Align.CENTER
      // Adding a third of the text size roughly centres the glyphs vertically on the baseline.
      canvas.drawText("Je suis équipé", buttonRect.centerX(),
          buttonRect.centerY() + paint.textSize / 3f, paint)
      paint.textAlign = Paint.Align.LEFT
    }
  }

  private fun fitChip(text: String): Float = fitText(text, sp(26f), chipPx - dp(12f))

  private fun fitText(text: String, size: Float, maxWidth: Float): Float {
    paint.textSize = size
    val measured = paint.measureText(text)
    // Scales the size linearly to fit, e.g. 100 px text at 30 sp into 50 px becomes 15 sp;
    // zero-width text keeps its size to avoid dividing by zero.
    return if (measured <= maxWidth || measured == 0f) size else size * maxWidth / measured
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (event.action == MotionEvent.ACTION_UP) {
      // The button only receives taps while it is shown; everywhere else, including the padding,
      // dismisses.
      if (model.showEquippedButton && buttonRect.contains(event.x, event.y)) {
        onEquipped()
      } else {
        onDismiss()
      }
    }
    // Consumes every event so the down arrives and the ACTION_UP is delivered here.
    return true
  }
}
