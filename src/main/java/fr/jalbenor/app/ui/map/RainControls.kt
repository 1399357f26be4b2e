/*
 * Draws the rain radar overlay panel from a `RainState`: an on/off switch, a play/pause button,
 * the current frame label, a frame slider and a collapsible intensity legend. The composable keeps
 * no copy of the radar data. Each user action goes to the caller through `onEnabled`, `onPlay` or
 * `onSelect`, and only changes on screen once the caller passes back a new `state`. The legend's
 * open/closed flag is the one piece of local state.
 */
package fr.jalbenor.app.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import fr.jalbenor.app.ui.theme.Moto

// Intensités de pluie (mm/h) et couleur associée sur la carte.
private val LEGEND = listOf(
    "< 1" to Color(0xFF9EC9FF),
    "1–3" to Color(0xFF4A90E2),
    "3–7" to Color(0xFF2ECC71),
    "7–15" to Color(0xFFF1C40F),
    "15–30" to Color(0xFFE67E22),
    "> 30" to Color(0xFFE74C3C),
)

/**
 * Contrôle superposé "Pluie" : interrupteur, lecture, heure de la cadre courante,
 * chronologie avec slider et légende dépliable.
 */
@Composable
fun RainControls(
    state: RainState,
    onEnabled: (Boolean) -> Unit,
    onSelect: (Int) -> Unit,
    onPlay: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Moto.colors
    // `rememberSaveable` keeps the legend's open/closed choice across configuration changes.
    // Turning the switch off does not reset it, so the legend comes back expanded if it was open
    // before.
    var legendOpen by rememberSaveable { mutableStateOf(false) } // cachée par défaut
    Column(
        modifier = modifier
            .background(colors.surface.copy(alpha = 0.90f), RoundedCornerShape(12.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // ── Ligne principale : Switch + Play + heure + chip de légende.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Pluie", color = colors.text, style = Moto.type.secondary)
            // `checked` comes straight from `state.enabled`, so the switch stays put until the
            // caller handles `onEnabled` and recomposes with the new state.
            Switch(
                checked = state.enabled,
                onCheckedChange = onEnabled,
                modifier = Modifier
                    .scale(0.75f) // Switch natif rendu plus compact
                    .semantics { contentDescription = "Afficher la pluie sur la carte" },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = colors.onAccent,
                    checkedTrackColor = colors.accent,
                ),
            )

            // Bouton lecture/pause rond, glyphe texte selon l'état de lecture.
            if (state.enabled && state.frames.isNotEmpty()) {
                // The button only appears when there is at least one frame to play. A 17 dp corner
                // radius on a 34 dp box gives a full circle. The tap only calls `onPlay`, and the
                // glyph and spoken label follow `state.playing`.
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .background(colors.accent, RoundedCornerShape(17.dp))
                        .clickable(onClick = onPlay)
                        .semantics(mergeDescendants = false) { role = Role.Button; contentDescription = if (state.playing) "Arrêter la lecture de la pluie" else "Lire la pluie dans le temps" },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (state.playing) "❚❚" else "▶",
                        color = colors.onAccent,
                        style = Moto.type.secondary,
                    )
                }
                // `weight(1f, fill = false)` caps the label at its share of the leftover width
                // without stretching it. It shares that space with the spacer below.
                Text(
                    state.label,
                    color = colors.text,
                    style = Moto.type.secondary,
                    modifier = Modifier.weight(1f, fill = false),
                )
            }

            // The error notice does not depend on `enabled`, so it can show while the switch is
            // off.
            if (state.error) Text(
                "Radar indisponible",
                color = colors.accentText,
                style = Moto.type.mention,
            )

            // The weighted empty `Box` takes the remaining width and pushes the legend chip to the
            // end of the row.
            if (state.enabled) {
                // Push la légende à droite.
                Box(Modifier.weight(1f))
                // Pastille de légende masquée par défaut : un clic plie/déplie le contenu
                // sans encombrer la carte en permanence.
                Text(
                    text = if (legendOpen) "Légende ▴" else "Légende ▾",
                    color = colors.accentText,
                    style = Moto.type.mention,
                    modifier = Modifier
                        .heightIn(min = 34.dp)
                        .clickable { legendOpen = !legendOpen }
                        .padding(horizontal = 4.dp).semantics(mergeDescendants = false) { role = Role.Button },
                )
            }
        }

        // ── Chronologie + heure courante (uniquement quand activé et chargé) ──
        if (state.enabled && state.frames.size > 1) {
            // The slider is bound to `state.index`, so dragging has no visible effect until the
            // caller applies the index passed to `onSelect`.
            val sliderValue = state.index.toFloat()
            val valueRange = 0f..state.frames.lastIndex.toFloat()
            // `steps` counts the stops between the two ends. With 13 frames the range is 0..12 and
            // `steps` is 11, which gives 13 stops, one per frame. This branch needs at least 2
            // frames, so `steps` is never below 0.
            val stepCount = (state.frames.size - 2).coerceAtLeast(0)
            val sliderColors = SliderDefaults.colors(thumbColor = colors.accent, activeTrackColor = colors.accent)

            // The raw float from the drag goes through `snapFrameIndex` together with the frame
            // count, and the resulting integer goes to `onSelect`.
            Slider(
                value = sliderValue,
                onValueChange = { onSelect(snapFrameIndex(it, state.frames.size)) },
                valueRange = valueRange,
                steps = stepCount,
                modifier = Modifier.fillMaxWidth().heightIn(max = 30.dp)
                    .semantics {
                        // The spoken description is rebuilt on every recomposition, so it follows
                        // the currently selected frame's label.
                        contentDescription = "Heure de la pluie : ${state.label}"
                    },
                colors = sliderColors,
            )
            // Libellés sous la chronologie : passé à gauche, futur à droite,
            // "maintenant" placé à la position de la cadre actuelle.
            val nowFraction = state.nowIndex.toFloat() / state.frames.lastIndex.coerceAtLeast(1)
            // Three labels share one `Box`: the first sits at the start, the last at the end, and
            // "maintenant" sits in between according to `nowFraction`. The two end labels are
            // fixed text and do not come from the frame times.
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp), contentAlignment = Alignment.TopStart) {
                Text("il y a 30 min", color = colors.textSecondary, style = Moto.type.mention,
                    modifier = Modifier.align(Alignment.CenterStart))
                // `BiasAlignment` uses a horizontal bias from -1 (start) to 1 (end), so
                // `nowFraction * 2 - 1` converts the 0..1 fraction. Example: `nowIndex` 3 with 13
                // frames gives 3/12 = 0.25, a bias of -0.5, a quarter of the way across.
                // `coerceAtLeast(1)` prevents a zero divisor.
                Text("maintenant", color = colors.textSecondary, style = Moto.type.mention,
                    modifier = Modifier.align(BiasAlignment(nowFraction * 2f - 1f, 0f)))
                Text("+3 h", color = colors.textSecondary, style = Moto.type.mention,
                    modifier = Modifier.align(Alignment.CenterEnd))
            }
        }

        // ── Légende (une pastille par intensité + mm/h), sous la chronologie. ──
        if (state.enabled && legendOpen) {
            // `FlowRow` wraps the swatches onto more lines when the panel is too narrow for all
            // six.
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Entries are drawn in `LEGEND` order, from the lowest to the highest intensity,
                // each as a colour square followed by its range.
                LEGEND.forEach { (label, color) ->
                    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.size(11.dp).background(color, RoundedCornerShape(3.dp)))
                        Text(label, color = colors.textSecondary, style = Moto.type.mention)
                    }
                }
                // The unit is written once, after all ranges, and is placed like one more item in
                // the flow.
                Text("mm/h", color = colors.textSecondary, style = Moto.type.mention)
            }
        }
    }
}
