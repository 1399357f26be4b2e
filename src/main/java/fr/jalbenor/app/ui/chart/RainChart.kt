/*
 * Draws an interactive rain chart and reports the reading under a touch cursor. A tap or a
 * horizontal drag on the chart canvas is turned into a minute by minuteAtX. That minute is stored
 * in cursorMin and passed to the caller as model.at(minute) through onScrub, and onRelease fires
 * when the gesture ends. The header box shows the same reading, or a hint until the first touch.
 * The canvas draws the axes, the direct and proposed series, storm markers, hour ticks and the
 * cursor. A thin strip below it colours each confidence band of the model, and a legend row
 * explains those colours.
 */
package fr.jalbenor.app.ui.chart

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.jalbenor.app.ui.theme.Moto
import fr.jalbenor.app.ui.theme.MotoColors
import fr.jalbenor.core.planner.ConfidenceLevel
import fr.jalbenor.core.planner.Severity
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Hour ticks are aligned to full hours in this zone, and their labels are formatted in it.
 */
private val PARIS: ZoneId = ZoneId.of("Europe/Paris")
private val HOUR = DateTimeFormatter.ofPattern("HH:mm")

/** Interactive rain chart: touching or dragging moves a cursor and reports the reading under it. */
@Composable
fun RainChart(
    model: RainChartModel,
    modifier: Modifier = Modifier,
    onScrub: (Reading) -> Unit = {},
    onRelease: () -> Unit = {},
    enabled: Boolean = true,
    resetKey: Int = 0,
) {
    val colors = Moto.colors
    val type = Moto.type
    val density = LocalDensity.current
    // Null until the first touch; keyed on model and resetKey, so a new model or a bumped resetKey
    // clears the cursor and the header returns to its hint.
    var cursorMin by remember(model, resetKey) { mutableStateOf<Double?>(null) }
    // Recomputed on every recomposition from the cursor minute, so the header always matches the
    // drawn cursor.
    val reading = cursorMin?.let { model.at(it) }
    // The pointerInput blocks restart only when model or enabled change; reading the callbacks
    // through these states lets the running detectors call the latest lambdas without a restart.
    val currentScrub by rememberUpdatedState(onScrub)
    val currentRelease by rememberUpdatedState(onRelease)
    // Set while the drag detector holds the gesture: it then calls the release itself, at its end.
    // Keyed like the detectors, so a drag cut short by their restart leaves it clear.
    var dragging by remember(model, enabled) { mutableStateOf(false) }
    val chartHeight = Moto.dimens.chart
    // Native Paint objects are needed because the axis and hour labels are drawn through
    // nativeCanvas; remembering them on colour and density avoids a new Paint per frame.
    val axisPaint = remember(colors.textSecondary, density) {
        Paint().apply {
            color = colors.textSecondary.toArgb()
            textAlign = Paint.Align.LEFT
            textSize = with(density) { 11.sp.toPx() }
            isAntiAlias = true
        }
    }
    // Centred so hour labels sit on their tick; also used to measure "00:00" when spacing the
    // labels.
    val timePaint = remember(colors.textSecondary, density) {
        Paint().apply {
            color = colors.textSecondary.toArgb()
            textAlign = Paint.Align.CENTER
            textSize = with(density) { 13.sp.toPx() }
            isAntiAlias = true
        }
    }
    val chartShape = RoundedCornerShape(16.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surface, chartShape)
            .border(1.dp, colors.line, chartShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.background, RoundedCornerShape(10.dp))
                .border(1.dp, colors.outline, RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Invisible placeholder lines keep the box height stable whatever is shown
            Column(
                modifier = Modifier
                    .alpha(0f)
                    .clearAndSetSemantics { }
            ) {
                // Three lines, one per line of the reading shown below, so the box is as tall with
                // the hint as with a reading.
                repeat(3) { Text("0", style = type.secondary) }
            }
            Column {
                if (reading == null) {
                    Text(
                        "Glisse le doigt sur le graphique",
                        color = colors.textSecondary,
                        style = type.secondary,
                    )
                } else {
                    // The distance is rounded to a whole number, e.g. 12.5 km shows "km 13".
                    Text(
                        "${reading.clock} · km ${reading.km.roundToInt()}",
                        fontWeight = FontWeight.SemiBold,
                        color = colors.text,
                        style = type.secondary,
                    )
                    // A null rate shows as a dash rather than a number (see rainText).
                    Text(
                        "Direct : ${reading.directMmH.rainText()}",
                        color = colors.rainText,
                        style = type.secondary,
                    )
                    Text(
                        "Proposé : ${reading.proposedMmH.rainText()}",
                        color = colors.accentText,
                        style = type.secondary,
                    )
                }
            }
        }

        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(chartHeight)
                .semantics {
                    contentDescription = "Graphique de pluie, toucher ou glisser pour lire une heure"
                }
                .pointerInput(model, enabled) {
                    // When disabled, the block returns at once, so no gestures are read; enabled
                    // is a key, so toggling it restarts both detectors.
                    if (!enabled) return@pointerInput
                    // onPress runs on the first down, before any drag slop, so the cursor jumps to
                    // the finger at once.
                    detectTapGestures(
                        onPress = { offset ->
                            val minute = minuteAtX(offset.x, size.width.toFloat(), model.totalMin, 8.dp.toPx())
                            cursorMin = minute
                            currentScrub(model.at(minute))
                            // A press cancelled by a drag is released by the drag; one cancelled
                            // otherwise (a parent scroll) is released here.
                            if (tryAwaitRelease() || !dragging) currentRelease()
                        },
                    )
                }
                .pointerInput(model, enabled) {
                    if (!enabled) return@pointerInput
                    // This starts only after horizontal touch slop, by which time the tap detector
                    // has already placed the cursor at the press point.
                    detectHorizontalDragGestures(
                        onDragStart = { offset ->
                            dragging = true
                            val minute = minuteAtX(offset.x, size.width.toFloat(), model.totalMin, 8.dp.toPx())
                            cursorMin = minute
                            currentScrub(model.at(minute))
                        },
                        onDragEnd = { dragging = false; currentRelease() },
                        onDragCancel = { dragging = false; currentRelease() },
                    ) { change, _ ->
                        val minute = minuteAtX(change.position.x, size.width.toFloat(), model.totalMin, 8.dp.toPx())
                        // Each move recomputes the minute from the absolute finger position, not
                        // from the drag delta, so the cursor stays under the finger.
                        cursorMin = minute
                        currentScrub(model.at(minute))
                    }
                },
        ) {
            // This 8dp inset is the same one passed to minuteAtX, so a touch maps to the minute
            // drawn under it.
            val inset = 8.dp.toPx()
            val width = size.width
            val height = size.height
            val axisRight = width - inset
            // The top margin leaves room for the max label above the plot; the 30dp at the bottom
            // holds the tick marks and hour labels.
            val axisTop = 16.dp.toPx()
            val axisBottom = height - 30.dp.toPx()
            val bandY = (axisTop + axisBottom) * 0.5f
            // Maps minute 0..totalMin linearly onto inset..axisRight; with inset 8, width 316 and
            // totalMin 120, minute 60 lands at 8 + 0.5 × 300 = 158. Coercing totalMin to at least
            // 1 avoids dividing by zero.
            fun x(minute: Double): Float = inset + (minute / model.totalMin.coerceAtLeast(1.0)).toFloat() * (axisRight - inset)
            // Negative values are clamped to the baseline; maxMmH maps to axisTop and half of it
            // to bandY.
            fun y(value: Double): Float = axisBottom - (value.coerceAtLeast(0.0) / model.maxMmH).toFloat() * (axisBottom - axisTop)

            // Left axis, top gridline, half-scale gridline and baseline, in that order.
            drawLine(colors.textSecondary, Offset(inset, axisTop), Offset(inset, axisBottom), 1.dp.toPx())
            drawLine(colors.line, Offset(inset, axisTop), Offset(axisRight, axisTop), 1.dp.toPx())
            drawLine(colors.line, Offset(inset, bandY), Offset(axisRight, bandY), 1.dp.toPx())
            drawLine(colors.textSecondary, Offset(inset, axisBottom), Offset(axisRight, axisBottom), 1.dp.toPx())

            val canvas = drawContext.canvas.nativeCanvas
            // Max, half and zero labels; with maxMmH 5 they read "5 mm/h", "2,5" and "0".
            canvas.drawText("${model.maxMmH.axisNumber()} mm/h", inset + 4.dp.toPx(), axisTop - 3.dp.toPx(), axisPaint)
            canvas.drawText((model.maxMmH / 2.0).axisNumber(), inset + 4.dp.toPx(), bandY - 3.dp.toPx(), axisPaint)
            canvas.drawText("0", inset + 4.dp.toPx(), axisBottom - 6.dp.toPx(), axisPaint)

            // The direct series is drawn first, with a thicker stroke and a stronger fill, so the
            // thinner proposed line is drawn over it.
            drawSamples(
                samples = model.directPoints,
                color = colors.rain,
                strokeWidth = 6.dp.toPx(),
                x = ::x,
                y = ::y,
                baseline = axisBottom,
                fillAlpha = 0.25f,
            )
            drawSamples(
                samples = model.proposedPoints,
                color = colors.accent,
                strokeWidth = 3.dp.toPx(),
                x = ::x,
                y = ::y,
                baseline = axisBottom,
                fillAlpha = 0.16f,
            )

            (model.directPoints + model.proposedPoints)
                .filter { it.severity == Severity.STORM && it.mmH != null }
                .forEach { point ->
                    val p = Offset(x(point.minute), y(point.mmH!!))
                    drawCircle(colors.storm, radius = 6.dp.toPx(), center = p)
                    drawCircle(colors.background, radius = 6.dp.toPx(), center = p, style = Stroke(width = 2.dp.toPx()))
                    val hatch = 3.dp.toPx()
                    drawLine(colors.stormHatch, p + Offset(-hatch, hatch), p + Offset(hatch, -hatch), 1.dp.toPx())
                }

            // Hour ticks start at the first full hour not before the timeline start
            var t = model.timelineStart.atZone(PARIS).truncatedTo(ChronoUnit.HOURS)
            // Truncating gives the hour at or before the start; if it falls strictly before, step
            // one hour. A start at 14:20 gives a first tick at 15:00, and a start at 14:00 keeps
            // 14:00.
            if (t.toInstant() < model.timelineStart) t = t.plusHours(1)
            // One more than the whole hours in the span, plus one, is enough to cover every full
            // hour; candidates past totalMin are skipped below.
            val ticks = (model.totalMin / 60.0).toInt() + 2
            // Labels are spaced so each one gets the width of "00:00" plus 8dp. With a 300px span
            // over 600 minutes there are 30px per hour, and a 56px label needs ceil(56 / 30) = 2,
            // so every second hour is labelled.
            val labelEvery = ceil((timePaint.measureText("00:00") + 8.dp.toPx()) / ((axisRight - inset) * 60f / model.totalMin.coerceAtLeast(1.0).toFloat()).coerceAtLeast(1f)).toInt().coerceAtLeast(1)
            repeat(ticks) { index ->
                val minute = ChronoUnit.MILLIS.between(model.timelineStart, t.toInstant()) / 60_000.0
                if (minute > model.totalMin) return@repeat
                val tx = x(minute)
                // Only every labelEvery-th hour, counted from the first tick, gets both a tick
                // mark and a label; the hours between draw nothing.
                if (index % labelEvery == 0) {
                    drawLine(colors.line, Offset(tx, axisBottom), Offset(tx, axisBottom + 4.dp.toPx()), 1.dp.toPx())
                    val label = t.format(HOUR)
                    val halfWidth = timePaint.measureText(label) * 0.5f
                    // The label centre is clamped so the text stays inside the canvas, and the
                    // label is skipped when the canvas is narrower than the text.
                    if (size.width >= 2f * halfWidth) canvas.drawText(label, tx.coerceIn(halfWidth, size.width - halfWidth), height - 5.dp.toPx(), timePaint)
                }
                t = t.plusHours(1)
            }

            // The cursor is a vertical line across the plot, with a ring on the baseline as a drag
            // handle.
            cursorMin?.let { minute ->
                val cx = x(minute)
                drawLine(colors.text, Offset(cx, axisTop), Offset(cx, axisBottom), 2.dp.toPx())
                drawCircle(colors.text, radius = 11.dp.toPx(), center = Offset(cx, axisBottom))
                drawCircle(colors.background, radius = 11.dp.toPx(), center = Offset(cx, axisBottom), style = Stroke(width = 2.dp.toPx()))
            }
        }

        // A strip showing the forecast confidence along the same timeline.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
        ) {
            val inset = 8.dp.toPx()
            val axisLeft = inset
            val axisRight = size.width - inset
            val midY = size.height * 0.5f
            // Uses the same inset and mapping as the chart's x, so the bands line up with the
            // minutes above them.
            fun xAxis(minute: Double): Float = inset + (minute / model.totalMin.coerceAtLeast(1.0) * (axisRight - axisLeft)).toFloat()
            // Each band is one line as thick as the strip; butt caps end it exactly at fromMin and
            // toMin instead of overhanging.
            model.bands().forEach { band ->
                drawLine(
                    color = band.confidence.axisColor(colors),
                    start = Offset(xAxis(band.fromMin), midY),
                    end = Offset(xAxis(band.toMin), midY),
                    strokeWidth = size.height,
                    cap = StrokeCap.Butt,
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Uses the same colour mapping as the strip above, so each dot matches its band.
            ConfidenceLegend("Prévision fiable", ConfidenceLevel.HIGH.axisColor(colors))
            ConfidenceLegend("Moyenne", ConfidenceLevel.MEDIUM.axisColor(colors))
            ConfidenceLegend("Incertaine", ConfidenceLevel.LOW.axisColor(colors))
        }
    }
}

/**
 * A small dot in the level's colour, followed by its label; RoundedCornerShape(50) is 50 percent,
 * which makes the 6dp square a circle.
 */
@Composable
private fun ConfidenceLegend(label: String, color: Color) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Spacer(
            modifier = Modifier
                .background(color, RoundedCornerShape(50))
                .width(6.dp)
                .height(6.dp)
        )
        Text(
            label,
            color = Moto.colors.textSecondary,
            style = Moto.type.mention,
        )
    }
}

/**
 * Splits the series into runs of samples that have a value. A run of two or more points is filled
 * down to the baseline and then stroked; a single point is drawn as a dot.
 */
private fun DrawScope.drawSamples(
    samples: List<RainChartModel.Sample>,
    color: Color,
    strokeWidth: Float,
    x: (Double) -> Float,
    y: (Double) -> Float,
    baseline: Float,
    fillAlpha: Float,
) {
    // Samples without a value split the series into separate segments
    val segments = mutableListOf<MutableList<RainChartModel.Sample>>()
    samples.forEach { sample ->
        val value = sample.mmH
        if (value == null) {
            // A new run starts only when the last run is non-empty, so repeated or leading nulls
            // add no lists. For values 1, null, null, 2, 3 this gives [1] and [2, 3]; a trailing
            // null leaves an empty run, which the filter below drops.
            if (segments.lastOrNull()?.isNotEmpty() == true) segments.add(mutableListOf())
        } else {
            if (segments.isEmpty()) segments.add(mutableListOf())
            segments.last().add(sample)
        }
    }
    segments.filter { it.isNotEmpty() }.forEach { segment ->
        val first = segment.first()
        val path = Path().apply {
            // The non-null assertions hold because only samples with a value are added to a
            // segment.
            moveTo(x(first.minute), y(first.mmH!!))
            segment.drop(1).forEach { lineTo(x(it.minute), y(it.mmH!!)) }
        }
        if (segment.size > 1) {
            // Closes the line down to the baseline under the last and first points, so the fill
            // covers the area beneath the curve.
            val fill = Path().apply {
                addPath(path)
                lineTo(x(segment.last().minute), baseline)
                lineTo(x(first.minute), baseline)
                close()
            }
            // The fill is drawn before the stroke so the line stays on top.
            drawPath(fill, color.copy(alpha = fillAlpha))
            drawPath(path, color, style = Stroke(width = strokeWidth, cap = StrokeCap.Round))
        } else {
            // A lone value has no line to stroke, so it is shown as a dot with radius equal to the
            // stroke width.
            drawCircle(color, radius = strokeWidth, center = Offset(x(first.minute), y(first.mmH!!)))
        }
    }
}

/**
 * The inverse of the chart's x mapping. With width 316 and inset 8, x 158 gives 150 / 300 = 0.5,
 * i.e. minute 60 of 120. Clamping to 0..1 maps touches in the inset or beyond the edges to the
 * start or end, and the width is coerced to at least 1 so tiny widths do not divide by zero or
 * flip the sign.
 */
internal fun minuteAtX(x: Float, width: Float, total: Double, inset: Float): Double =
    ((x - inset) / (width - 2f * inset).coerceAtLeast(1f)).coerceIn(0f, 1f) * total

/**
 * Whole values print without decimals (4.0 gives "4"); others get one decimal with a French comma
 * (2.5 gives "2,5").
 */
private fun Double.axisNumber(): String = if (this == floor(this)) toInt().toString() else String.format(Locale.FRANCE, "%.1f", this)
/**
 * A null rate prints as a dash; otherwise one decimal with a French comma, e.g. 0.84 gives "0,8
 * mm/h".
 */
private fun Double?.rainText(): String = if (this == null) "—" else "${String.format(Locale.FRANCE, "%.1f", this)} mm/h"

/**
 * The single colour mapping for confidence, shared by the band strip and the legend.
 */
private fun ConfidenceLevel.axisColor(c: MotoColors): Color = when (this) {
    ConfidenceLevel.HIGH -> c.text
    ConfidenceLevel.MEDIUM -> c.textSecondary
    ConfidenceLevel.LOW -> c.uncertain
}
