package fr.jalbenor.app.ui.prepare

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import fr.jalbenor.app.BuildConfig
import fr.jalbenor.app.ui.theme.Moto
import fr.jalbenor.core.api.PlanResponse
import fr.jalbenor.core.geo.Geo

/**
 * Action zone beneath the Prepare bands: the launch CTA hands off to Waze, with the
 * export actions underneath. In debug builds a long press on the CTA simulates the trip.
 */
@Composable
fun StartActions(
    state: PrepareState,
    plan: PlanResponse,
    onStart: (Boolean) -> Unit,
) {
    // Nothing to launch until the plan has stages.
    if (plan.stages.isEmpty()) return
    val c = Moto.colors
    // Copied into locals so the null checks below can smart-cast them to non-null.
    val savedPlan = state.plan
    val origin = state.from
    val destination = state.to
    // Launch only while the saved plan still matches the chosen endpoints (within 50 m).
    val canLaunch = state.phase == Phase.READY && savedPlan != null &&
        origin != null && destination != null &&
        Geo.distanceM(origin.pos, savedPlan.request.from) <= 50 &&
        Geo.distanceM(destination.pos, savedPlan.request.to) <= 50
    // Composition locals are read here, during composition; the click lambdas below only capture
    // them.
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // One shape for both clip and background, so the ripple and the fill share the 18 dp corners.
    val shape = RoundedCornerShape(18.dp)
    // Clip comes before clickable so the press ripple stays inside the rounded corners; when
    // launch is unavailable the whole box is drawn at half opacity.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 68.dp)
            .clip(shape)
            .semantics { role = Role.Button }
            // A long press simulates the trip in debug builds only.
            .combinedClickable(
                enabled = canLaunch,
                onLongClick = if (BuildConfig.DEBUG) {
                    {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        Toast.makeText(ctx, "Trajet simulé (débogage)", Toast.LENGTH_SHORT).show()
                        // true marks a simulated trip; a plain tap passes false.
                        onStart(true)
                    }
                } else null,
                onClick = { onStart(false) },
            )
            .alpha(if (canLaunch) 1f else 0.5f)
            .background(c.accent, shape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "Lancer avec Waze",
            color = c.onAccent,
            style = Moto.type.bigNumber,
        )
    }
    // Export actions underneath the launch CTA.
    ExportActions(
        plan.route,
        destination?.label ?: "destination",
        canLaunch,
    )
}
