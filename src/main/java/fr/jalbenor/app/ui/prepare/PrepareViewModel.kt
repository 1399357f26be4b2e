package fr.jalbenor.app.ui.prepare

import androidx.lifecycle.ViewModel
import fr.jalbenor.app.plan.Place
import fr.jalbenor.app.plan.PlanRepository
import fr.jalbenor.app.settings.PrefsSource
import java.time.Instant
import kotlinx.coroutines.flow.StateFlow

/** Vrai pendant un chargement ou une mise à jour. */
val PrepareState.loading get() = phase == Phase.LOADING || phase == Phase.UPDATING

/** État de l'écran « Préparer » : trajet demandé, plan reçu, détour et départ choisis. */
class PrepareViewModel(repository: PlanRepository, settings: PrefsSource) : ViewModel() {
    val state: StateFlow<PrepareState> get() = TODO("[prepare]")

    fun now(): Instant = TODO("[prepare]")

    fun setFrom(place: Place?): Unit = TODO("[prepare]")

    fun setTo(place: Place?): Unit = TODO("[prepare]")

    /** Faux quand le départ est refusé ; l'erreur est alors dans l'état. */
    fun setDeparture(departure: Instant?): Boolean = TODO("[prepare]")

    fun clearDepartureError(): Unit = TODO("[prepare]")

    fun setDetour(pct: Int): Unit = TODO("[prepare]")

    fun setDetourUnit(unit: DetourUnit): Unit = TODO("[prepare]")

    fun retry(): Unit = TODO("[prepare]")

    /** Relit les réglages au retour de l'écran de réglages. */
    fun refreshSettings(): Unit = TODO("[prepare]")
}
