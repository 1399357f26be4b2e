/*
 * Shows a rounded pill with a spinner and a label while a route is being computed, and supplies a
 * modifier that swallows touch-downs on its content while a flag is set. Both read a plain boolean
 * from the caller, so the pill and the tap blocking can follow the same state.
 */
package fr.jalbenor.app.ui.prepare

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import fr.jalbenor.app.ui.theme.Moto

/**
 * Pastille "Calcul de l'itinéraire…" affichée pendant un calcul ; n'affiche rien tant que
 * [visible] est faux.
 */
@Composable
internal fun LoadingPill(visible: Boolean, modifier: Modifier = Modifier) {
    // Returning before emitting anything adds no node to the layout, so a hidden pill takes no
    // space.
    if (!visible) return
    val colors = Moto.colors
    Row(
        modifier =
            modifier
                .background(colors.surface, RoundedCornerShape(28.dp))
                .padding(horizontal = 18.dp, vertical = 12.dp)
                .semantics { contentDescription = "Calcul de l'itinéraire en cours" },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = colors.accent,
            strokeWidth = 3.dp,
        )
        Text(
            "Calcul de l'itinéraire…",
            style = Moto.type.body,
            color = colors.text,
        )
    }
}

/**
 * Consomme les appuis (mais pas les déplacements) sur son contenu tant que [blocked] est vrai.
 */
internal fun Modifier.blockTapsWhile(blocked: Boolean): Modifier =
    if (blocked) {
        // The Unit key keeps one listening loop alive, and toggling blocked adds or drops the
        // whole modifier instead of restarting it.
        pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass reaches this parent before its children, so a consumed down
                    // never triggers their click handlers.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // Only down changes are consumed, so moves still reach the children and
                    // scrolling keeps working.
                    event.changes.forEach { if (it.changedToDown()) it.consume() }
                }
            }
        }
    } else {
        this
    }
