/*
 * Renders a card for choosing a maximum detour percentage with a slider, and for switching between
 * time and distance units. While dragging, the slider updates only a local float. The rounded
 * value goes to onFinished when the drag ends, while unit taps go straight to onUnit. An optional
 * marker drawn behind the slider shows optimalMarker on the same 0..maxPct scale. Optional summary
 * and loss texts follow it.
 */
package fr.jalbenor.app.ui.prepare

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import fr.jalbenor.app.ui.theme.Moto
import kotlin.math.roundToInt

@Composable
fun DetourCard(
    value: Int,
    unit: DetourUnit,
    maxPct: Int,
    optimalMarker: Int?,
    summary: String?,
    loss: String?,
    onFinished: (Int) -> Unit,
    onUnit: (DetourUnit) -> Unit,
) {
    val m = Moto.colors
    // Keyed on value, so a new value from the caller resets the local position and overrides an
    // unfinished drag.
    var local by remember(value) { mutableFloatStateOf(value.toFloat()) }
    Column(
        Modifier
            .fillMaxWidth()
            .background(m.surface, RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) {
        // The big number reads local, so it follows the thumb live during a drag rather than the
        // committed value.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            val unitLabel = if (unit == DetourUnit.TIME) "temps" else "km"
            Text("Détour maximum · $unitLabel", color = m.text, style = Moto.type.body)
            Text(
                "+${local.roundToInt()} %",
                color = m.accentText,
                style = Moto.type.bigNumber,
            )
        }
        Row { // segmented Km / Temps
            TextButton(onClick = { onUnit(DetourUnit.TIME) }) { Text(if (unit == DetourUnit.TIME) "● Temps" else "Temps") }
            TextButton(onClick = { onUnit(DetourUnit.KM) }) { Text(if (unit == DetourUnit.KM) "● Km" else "Km") }
        }
        Box(Modifier.fillMaxWidth()) {
            if (optimalMarker != null) {
                Canvas(Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
                    val pad = 10.dp.toPx()
                    val track = size.width - 2 * pad
                    // Maps the marker onto the track between 10dp insets. For example, a width of
                    // 320px with a pad of 10 gives a track of 300; optimalMarker 15 with maxPct 30
                    // then gives x = 10 + 300 × 0.5 = 160.
                    val x = pad + track * (optimalMarker / maxPct.toFloat())
                    drawLine(m.accentText, Offset(x, 4.dp.toPx()), Offset(x, 48.dp.toPx()), 3.dp.toPx(), StrokeCap.Round)
                }
            }
            // With steps = maxPct / 5 - 1, a maxPct of 30 gives 5 inner steps, so the thumb snaps
            // to 0, 5, … 30. The coerceIn keeps an out-of-range value pinned to an end of the
            // track.
            Slider(
                value = local.coerceIn(0f, maxPct.toFloat()),
                onValueChange = { local = it },
                valueRange = 0f..maxPct.toFloat(),
                steps = maxPct / 5 - 1,
                onValueChangeFinished = { onFinished(local.roundToInt()) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            )
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // The midpoint label uses integer division, so a maxPct of 25 shows "+12 %".
            listOf("0 %", "+${maxPct / 2} %", "+$maxPct %").forEach {
                Text(it, color = m.textSecondary, style = Moto.type.secondary)
            }
        }
        if (summary != null) Text(summary, color = m.text, style = Moto.type.body)
        if (loss != null) Text(loss, color = m.textSecondary, style = Moto.type.secondary)
    }
}
