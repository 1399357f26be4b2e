package fr.jalbenor.app.ui.prepare

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import fr.jalbenor.app.ui.map.MapCursor
import kotlinx.coroutines.delay

/**
 * Remet la carte à zéro : 2,5 s après l'activation, efface le curseur, relâche la carte et
 * relance le graphique.
 */
private suspend fun resetChartAfterDelay(
    show: Boolean,
    cursorState: MutableState<MapCursor?>,
    lifted: MutableState<Boolean>,
    chartReset: MutableIntState,
) {
    // When show is false the function returns at once, so nothing is cleared and the chart key is
    // not bumped.
    if (!show) return
    delay(2_500)
    cursorState.value = null
    lifted.value = false
    // Incrementing the counter changes a key so the chart restarts, even when cursor and lift were
    // already cleared.
    chartReset.intValue++
}
