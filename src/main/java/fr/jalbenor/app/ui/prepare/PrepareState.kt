package fr.jalbenor.app.ui.prepare

import fr.jalbenor.app.plan.Place
import fr.jalbenor.app.plan.SavedPlan
import java.time.Instant

/** Snapshot de ce que l'UI doit afficher. */
data class PrepareState(
    val from: Place? = null,
    val to: Place? = null,
    val departure: Instant? = null,
    val phase: Phase = Phase.EMPTY,
    val plan: SavedPlan? = null,
    val stale: Boolean = false,
    val message: String? = null,
    val departureError: String? = null,
    /** Contournement toléré, en pour-cent, mesuré selon [detourUnit]. */
    val detourPct: Int = 15,
    val detourUnit: DetourUnit = DetourUnit.TIME,
    val keyRefused: Boolean = false,
)
