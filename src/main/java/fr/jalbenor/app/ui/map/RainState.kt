/*
 * Holds the rain layer's display state. The label shows a radar frame as Paris clock time and a
 * forecast frame as its offset from the last radar frame. For example, a forecast at 10:00 after a
 * radar frame at 9:15 reads "+45 min (prévision)".
 */
package fr.jalbenor.app.ui.map

import fr.jalbenor.app.net.RainFrame
import java.time.Duration
import java.time.ZoneId
import java.time.format.DateTimeFormatter

data class RainState(
    val enabled: Boolean = true,
    val frames: List<RainFrame> = emptyList(),
    val index: Int = 0,
    val playing: Boolean = false,
    /** L'image affichée. */
    val picture: RainPicture? = null,
    val error: Boolean = false,
    val source: String = "Source : Météo-France",
) {
    val frame get() = frames.getOrNull(index)
    val label: String get() {
        val current = frame ?: return ""
        val now = frames.getOrNull(nowIndex) ?: return ""
        return if (current.radar) {
            "${CLOCK.format(current.time)} (radar)"
        } else {
            "+${offsetText(Duration.between(now.time, current.time).toMinutes())} (prévision)"
        }
    }

    /**
     * With no radar frame, index 0 stands as now.
     */
    val nowIndex: Int get() = frames.indexOfLast { it.radar }.takeIf { it >= 0 } ?: 0

    companion object {
        private val CLOCK = DateTimeFormatter.ofPattern("H 'h' mm").withZone(ZoneId.of("Europe/Paris"))
    }
}
