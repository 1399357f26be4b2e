/*
 * Builds a departure picker: a heading, then a horizontally scrolling row with one fixed-width
 * cell per strip entry. Each cell parses its departure instant, picks a colour and a French label
 * from the entry's verdict level, and shows the time, the rain share and the label. The composable
 * keeps no selection of its own. A tap only hands the parsed Instant to onSelect, and the outline
 * moves only when the caller passes that Instant back as selected.
 */
package fr.jalbenor.app.ui.prepare

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.jalbenor.app.ui.theme.Moto
import fr.jalbenor.core.report.StripEntry
import fr.jalbenor.core.report.VerdictLevel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Times always show as Europe/Paris wall-clock time on a 24-hour clock, whatever the device zone,
 * so 06:30 UTC displays as 07:30 in winter and 08:30 in summer.
 */
private val clockFormat: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Europe/Paris"))

/**
 * A horizontally scrollable row of one cell per [StripEntry]. Each cell shows
 * its departure time, a bar coloured by its [VerdictLevel], its rain share and
 * a textual label for the level. The cell at the index given by
 * [chosenStripIndex] is outlined and marked "choisi"; cells whose departure
 * can't be parsed show "—" and can't be tapped.
 */
@Composable
fun DepartureStripRow(
    entries: List<StripEntry>,
    selected: Instant?,
    onSelect: (Instant) -> Unit,
) {
    // Read once here and shared by the heading and every cell.
    val colors = Moto.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .padding(16.dp),
    ) {
        Text(
            text = "Choisis ton départ",
            style = Moto.type.body,
            color = colors.text,
        )
        // With 72dp cells and 8dp gaps, ten entries need 10×72 + 9×8 = 792dp, so the row scrolls
        // instead of clipping.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Computed once per recomposition, outside the loop, and compared with each index; a
            // value that matches no index, such as null or one out of range, leaves every cell
            // unoutlined.
            val chosenIndex = chosenStripIndex(entries, selected)
            entries.forEachIndexed { index, entry ->
                // An unparseable departure disables taps on the cell and shows "—".
                val departure = runCatching { Instant.parse(entry.departure) }.getOrNull()
                val isChosen = chosenIndex == index
                // Both when blocks cover the four levels with no else branch, so a new
                // VerdictLevel will not compile until it gets a colour and a label.
                val levelColor = when (entry.level) {
                    VerdictLevel.GOOD -> colors.dry
                    VerdictLevel.CAUTION -> colors.accent
                    VerdictLevel.AVOID -> colors.storm
                    VerdictLevel.UNKNOWN -> colors.uncertain
                }
                val levelLabel = when (entry.level) {
                    VerdictLevel.GOOD -> "bon"
                    VerdictLevel.CAUTION -> "prudence"
                    VerdictLevel.AVOID -> "déconseillé"
                    VerdictLevel.UNKNOWN -> "incertain"
                }
                Column(
                    modifier = Modifier
                        .width(72.dp)
                        .heightIn(min = 72.dp)
                        .clickable(enabled = departure != null) {
                            // The null check is still required because the lambda captures the
                            // nullable value, even though a disabled cell never runs it.
                            departure?.let(onSelect)
                        }
                        .then(
                            if (isChosen) Modifier.border(
                                3.dp,
                                colors.accent,
                                RoundedCornerShape(8.dp),
                            ) else Modifier,
                        )
                        .padding(6.dp),
                ) {
                    Text(
                        text = departure?.let(clockFormat::format) ?: "—",
                        style = Moto.type.body,
                        color = colors.text,
                    )
                    // Slim bar coloured by the cell's verdict.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .background(levelColor),
                    ) {}
                    // toInt drops the fraction, so 37.9 shows as "37 %"; a missing share shows
                    // "—".
                    Text(
                        text = entry.rainSharePct?.let { "${it.toInt()} %" } ?: "—",
                        style = Moto.type.secondary,
                        color = colors.textSecondary,
                    )
                    Text(
                        text = levelLabel,
                        style = Moto.type.secondary,
                        color = colors.textSecondary,
                    )
                    // This extra line can make the chosen cell taller than the others, which
                    // heightIn allows; Alignment.Top keeps all cells lined up at their tops.
                    if (isChosen) {
                        Text(
                            text = "choisi",
                            style = Moto.type.secondary,
                            color = colors.accentText,
                        )
                    }
                }
            }
        }
    }
}
