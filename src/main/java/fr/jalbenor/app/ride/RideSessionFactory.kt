package fr.jalbenor.app.ride

import fr.jalbenor.app.settings.RiderPrefs
import fr.jalbenor.app.ui.prepare.DetourUnit
import fr.jalbenor.app.ui.prepare.PrepareState
import fr.jalbenor.app.ui.prepare.selectedCandidate
import fr.jalbenor.app.ui.prepare.selectedResponse
import java.time.Instant
import kotlin.math.ceil
import kotlin.math.max

/**
 * La session de trajet issue de la sélection : la réponse retenue (ses étapes),
 * la destination, et une copie des préférences dont le seuil de détour tolère
 * le contournement réellement choisi. En unité km, le détour choisi remplace
 * le seuil ; sinon le seuil n'est relevé que si le détour choisi le dépasse.
 */
fun rideSessionForSelection(
    state: PrepareState,
    prefs: RiderPrefs,
    startedAt: Instant,
): RideSession? {
    val response = state.selectedResponse ?: return null
    val to = state.to ?: return null
    // A session with no stages has nothing to guide along, so no session is created.
    if (response.stages.isEmpty()) return null
    // Rounding up keeps the stored threshold at or above the real detour, so 12.3 % becomes 13 and
    // the chosen route is never over its own limit.
    val detourPct = state.selectedCandidate?.let { ceil(it.detourTimePct) }
    val personalized =
        prefs.toSettingsDto().copy(
            maxDetourPct =
                if (detourPct != null) {
                    // In km mode the candidate's percentage replaces the threshold; otherwise the
                    // threshold is only raised, never lowered.
                    if (prefs.detourUnit == DetourUnit.KM) detourPct else max(prefs.maxDetourPct.toDouble(), detourPct)
                } else {
                    // With no selected candidate, the value from the settings copy is kept,
                    // falling back to the raw preference only if that value is null.
                    prefs.toSettingsDto().maxDetourPct ?: prefs.maxDetourPct.toDouble()
                },
        )

    // Every new session starts at the first stage with no decision shown and no equipment answer yet.
    return RideSession(
        destination = to.pos,
        stages = response.stages,
        stageIndex = 0,
        settings = personalized,
        equipped = false,
        decision = null,
        route = response.route,
        startedAt = startedAt.toString(),
        destinationLabel = to.label,
    )
}
