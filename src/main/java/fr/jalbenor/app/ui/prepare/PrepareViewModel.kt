package fr.jalbenor.app.ui.prepare

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.jalbenor.app.net.ApiResult
import fr.jalbenor.app.plan.Place
import fr.jalbenor.app.plan.PlanOutcome
import fr.jalbenor.app.plan.PlanSource
import fr.jalbenor.app.plan.samePlaces
import fr.jalbenor.app.settings.PrefsSource
import fr.jalbenor.core.api.PlanRequest
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Vrai pendant un chargement ou une mise à jour. */
val PrepareState.loading get() = phase == Phase.LOADING || phase == Phase.UPDATING

/** Le texte d'une panne du serveur, tel que l'écran l'affiche. */
internal fun failureText(reason: ApiResult<*>): String = when (reason) {
    ApiResult.KeyRefused -> "Clé d'accès refusée par le serveur."
    ApiResult.Offline -> "Pas de connexion au serveur."
    is ApiResult.Failed -> "Le calcul a échoué (${reason.reason})."
    is ApiResult.Ok -> ""
}

/** État de l'écran « Préparer » : trajet demandé, plan reçu, détour et départ choisis. */
class PrepareViewModel(private val source: PlanSource, private val settings: PrefsSource) : ViewModel() {
    /** Les réglages lus en dernier : un changement au retour des réglages redemande un plan. */
    private var prefs = settings.prefs.value

    private val _state = MutableStateFlow(PrepareState(detourPct = prefs.maxDetourPct, detourUnit = prefs.detourUnit))
    val state: StateFlow<PrepareState> = _state.asStateFlow()

    /** Le calcul en cours ; un nouveau le remplace. */
    private var asking: Job? = null

    init {
        // Le dernier plan revient au démarrage, avec ses lieux, puis est redemandé.
        viewModelScope.launch {
            val last = source.lastPlan() ?: return@launch
            val s = _state.value
            if (s.from != null || s.to != null || s.plan != null) return@launch
            // Un départ fixé déjà passé n'est pas repris : le plan sera redemandé pour maintenant.
            val departure = last.request.departure?.let { runCatching { Instant.parse(it) }.getOrNull() }
                ?.takeIf { !it.isBefore(now()) }
            _state.value = s.copy(
                from = Place(last.fromLabel ?: "Départ", last.request.from),
                to = Place(last.toLabel ?: "Arrivée", last.request.to),
                departure = departure,
                plan = last,
                phase = Phase.READY,
            )
            ask()
        }
    }

    fun now(): Instant = Instant.now()

    fun setFrom(place: Place?) {
        _state.update { it.copy(from = place) }
        ask()
    }

    fun setTo(place: Place?) {
        _state.update { it.copy(to = place) }
        ask()
    }

    /** Faux quand le départ est refusé ; l'erreur est alors dans l'état. */
    fun setDeparture(departure: Instant?): Boolean {
        // La minute en cours compte encore : le sélecteur d'heure ne donne pas les secondes.
        if (departure != null && departure.isBefore(now().truncatedTo(ChronoUnit.MINUTES))) {
            _state.update { it.copy(departureError = "Ce départ est déjà passé : choisis une heure à venir.") }
            return false
        }
        _state.update { it.copy(departure = departure, departureError = null) }
        ask()
        return true
    }

    fun clearDepartureError() {
        _state.update { it.copy(departureError = null) }
    }

    fun setDetour(pct: Int) {
        _state.update { it.copy(detourPct = pct) }
    }

    fun setDetourUnit(unit: DetourUnit) {
        // En temps le curseur s'arrête à 50 %.
        _state.update { it.copy(detourUnit = unit, detourPct = if (unit == DetourUnit.TIME) it.detourPct.coerceAtMost(50) else it.detourPct) }
    }

    fun retry() = ask()

    /** Relit les réglages au retour de l'écran de réglages. */
    fun refreshSettings() {
        val old = prefs
        prefs = settings.prefs.value
        if (prefs.maxDetourPct != old.maxDetourPct || prefs.detourUnit != old.detourUnit) {
            _state.update { it.copy(detourPct = prefs.maxDetourPct, detourUnit = prefs.detourUnit) }
        }
        if (prefs.toSettingsDto() != old.toSettingsDto()) ask()
    }

    /** Demande un plan pour les deux lieux, le départ et les réglages ; rien tant qu'un lieu manque. */
    private fun ask() {
        asking?.cancel()
        val s = _state.value
        val from = s.from
        val to = s.to
        if (from == null || to == null) {
            _state.update { it.copy(plan = null, phase = Phase.EMPTY, stale = false, message = null, keyRefused = false) }
            return
        }
        val request = PlanRequest(from.pos, to.pos, s.departure?.toString(), prefs.toSettingsDto())
        // Un plan déjà à l'écran reste affiché, grisé, pendant la mise à jour.
        _state.update { it.copy(phase = if (it.plan != null) Phase.UPDATING else Phase.LOADING, message = null) }
        asking = viewModelScope.launch {
            val outcome = source.plan(request, from.label to to.label)
            _state.update {
                when (outcome) {
                    is PlanOutcome.Fresh -> it.copy(
                        plan = outcome.plan, phase = Phase.READY, stale = false, message = null, keyRefused = false,
                    )
                    // Le plan gardé répond à la même question : affiché hors réseau, avec Réessayer.
                    is PlanOutcome.Stale -> it.copy(
                        plan = outcome.plan, phase = Phase.ERROR, stale = true,
                        message = failureText(outcome.reason), keyRefused = outcome.reason == ApiResult.KeyRefused,
                    )
                    // Le plan à l'écran ne reste, « pas à jour », que s'il relie les mêmes lieux.
                    is PlanOutcome.Error -> it.copy(
                        plan = it.plan?.takeIf { plan -> samePlaces(plan.request, request) },
                        phase = Phase.ERROR, stale = false,
                        message = failureText(outcome.reason), keyRefused = outcome.reason == ApiResult.KeyRefused,
                    )
                }
            }
        }
    }
}
