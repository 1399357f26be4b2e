/*
 * Turns a press on the chart into a live reading. The touch x is mapped to a minute, stored in the
 * shared cursor state, and passed to the scrub callback as the model's reading. When the finger
 * lifts, the release callback is invoked. Both callbacks are read through State at event time, so
 * the latest lambdas run without restarting pointer input.
 */
package fr.jalbenor.app.ui.chart

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

/** Scrubbing tactile du graphique : press = lecture au point touché, relâchement = rappel de fin. */
internal class RainChartTouchHandler(
    private val enabled: Boolean,
    private val model: RainChartModel,
    private val cursorMin: MutableState<Double>,
    private val currentScrub: State<(Reading) -> Unit>,
    private val currentRelease: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When disabled, no gesture detector is installed, so presses leave the cursor untouched.
        if (!enabled) return
        // The release callback runs once tryAwaitRelease returns, whether the press ended by
        // lifting or by cancellation. Its result is ignored.
        detectTapGestures(
            onPress = { offset ->
                val minute = minuteAtX(offset.x, size.width.toFloat(), model.totalMin, 8.dp.toPx())
                cursorMin.value = minute
                currentScrub.value(model.at(minute))
                tryAwaitRelease()
                currentRelease.value()
            },
        )
    }
}
