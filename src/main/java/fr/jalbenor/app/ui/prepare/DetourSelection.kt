package fr.jalbenor.app.ui.prepare

import fr.jalbenor.core.api.PlanCandidateDto
import fr.jalbenor.core.api.PlanResponse
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/** The candidate whose id matches the response's `optimal`. */
val PrepareState.optimalCandidate: PlanCandidateDto?
    get() {
        val response = plan?.response ?: return null
        return response.candidates.firstOrNull { it.id == response.optimal }
    }

/** The optimal candidate's detour in whole percent of the current unit, clamped to the slider range. */
val PrepareState.optimalMarkerPct: Int?
    get() {
        val candidate = optimalCandidate ?: return null
        // TIME reads the time detour and KM reads the distance detour, matching the slider unit.
        val pct = if (detourUnit == DetourUnit.TIME) {
            candidate.detourTimePct
        } else {
            candidate.detourKmPct
        }
        // Relies on sliderMaxPct, so in KM the marker can be clamped only when the optimal detour
        // exceeds 100 %.
        return pct.roundToInt().coerceIn(0, sliderMaxPct)
    }

/**
 * Slider maximum in % of the current unit.
 *
 * TIME stays at a fixed 50 % max. KM spans at least 50, at least the detour the user
 * has selected, and at least the optimal candidate's km detour rounded up to the next
 * 5 % step (50 when there is no optimal candidate). Capped at 100 %.
 */
val PrepareState.sliderMaxPct: Int
    get() = if (detourUnit == DetourUnit.TIME) {
        50
    } else {
        val optimalKm = optimalCandidate?.detourKmPct
        // Rounds up to the next multiple of 5, e.g. 12.3 gives 15 and 15.0 stays 15.
        val optimalKmSnapped = optimalKm?.let { ceil(it / 5.0).toInt() * 5 } ?: 50
        // Including detourPct keeps the user's current selection inside the slider range, up to
        // the 100 cap.
        max(50, max(detourPct, optimalKmSnapped)).coerceAtMost(100)
    }

/**
 * The best candidate within the detour budget.
 *
 * Only candidates with complete weather and a known rain distance are considered.
 * Storm-free candidates are preferred when any exist; among the rest the lowest
 * exposure score wins (falling back to `stormKm * 10 + rainKm` when the score is
 * absent), the fastest breaking ties. When none qualifies, the candidate on the
 * response's own route with complete weather is used. Null until a DTO response
 * is loaded.
 */
val PrepareState.selectedCandidate: PlanCandidateDto?
    get() {
        val response = plan?.response ?: return null
        return response.candidates
            .filter { candidate ->
                val candidatePct = if (detourUnit == DetourUnit.TIME) {
                    candidate.detourTimePct
                } else {
                    candidate.detourKmPct
                }
                // The small tolerance keeps a candidate whose detour equals the slider value from
                // being dropped by floating-point noise, e.g. 20.00000001 against 20.
                candidatePct <= detourPct.toDouble() + 0.0001 &&
                    !candidate.weatherMissing && candidate.rainKm != null
            }
            .sortedWith(
                // Least exposed first, the fastest breaking ties
                compareBy<PlanCandidateDto>(
                    { candidate ->
                        candidate.exposureScore
                            ?: (candidate.stormKm * 10.0 + (candidate.rainKm ?: 0.0))
                    },
                    { candidate -> candidate.durationExactS },
                ),
            )
            .minByOrNull { candidate -> if (candidate.storm) 1 else 0 }
            ?: response.candidates.firstOrNull { candidate ->
                candidate.route == response.route && !candidate.weatherMissing
            }
    }

/**
 * The plan response with the selected candidate swapped in.
 *
 * Keeps the rest of the response but overrides:
 * - `route`, `lengthKm`, `durationMin`, `detourTimePct`, `rainKm`, `stormKm`, `confidence`
 * - `stages`
 * - `report.verdict`, `report.profile` (proposed activity), `report.events`, `report.checkpoints`
 *   when the candidate carries its own report
 *
 * `bestShift` is kept only when the selected candidate follows the response's own route,
 * otherwise it is cleared.
 *
 * Returns `response` unchanged when no candidate is selected.
 */
val PrepareState.selectedResponse: PlanResponse?
    get() {
        val response = plan?.response ?: return null
        // Without a selection the response is returned as is, still carrying its own bestShift.
        val candidate = selectedCandidate ?: return response

        val candidateReport = candidate.report
        val baseReport = response.report
        // The candidate's own report supplies verdict, proposed activity, events and
        // checkpoints; without one the base report stays as it is.
        val patchedReport = when {
            // A null base report stays null even when the candidate has its own report.
            candidateReport != null -> baseReport?.copy(
                verdict = candidateReport.verdict,
                profile = baseReport.profile?.let { profile ->
                    // Without a proposed activity of its own, the base's is kept.
                    profile.copy(proposed = candidateReport.proposed ?: profile.proposed)
                },
                events = candidateReport.events,
                checkpoints = candidateReport.checkpoints,
            )

            else -> baseReport
        }

        return response.copy(
            route = candidate.route,
            lengthKm = candidate.lengthKm,
            durationMin = (candidate.durationS / 60.0).roundToInt(),
            detourTimePct = candidate.detourTimePct,
            rainKm = candidate.rainKm,
            stormKm = candidate.stormKm,
            confidence = candidate.confidence,
            stages = candidate.stages,
            // The best-shift advice only applies to the response's own route.
            bestShift = if (candidate.route == response.route) response.bestShift else null,
            report = patchedReport,
        )
    }

/**
 * One-line optimal summary.
 *
 * Returns null when no optimal candidate exists.
 */
val PrepareState.optimalSummary: String?
    get() {
        val candidate = optimalCandidate ?: return null
        val timePct = candidate.detourTimePct.roundToInt()
        val kmPct = candidate.detourKmPct.roundToInt()
        // Incomplete weather is reported as such rather than as a rain figure.
        val weatherPart = if (candidate.weatherMissing) {
            "météo incomplète"
        } else {
            // Zero minutes still prints as a figure; only a null duration counts as unknown.
            candidate.rainMinutes?.let { "$it min de pluie" } ?: "pluie inconnue"
        }
        return "Trajet optimal : +$timePct % de temps · +$kmPct % de km — $weatherPart"
    }

/**
 * One-line rain difference between the selected and the optimal candidate.
 *
 * Returns null when no optimal or selected candidate is loaded, or when either
 * rain duration is unknown.
 */
val PrepareState.lossLine: String?
    get() {
        val optimal = optimalCandidate ?: return null
        val selected = selectedCandidate ?: return null
        // Without complete weather on either side the loss is unknown.
        if (optimal.weatherMissing || selected.weatherMissing) return "météo incomplète"
        val selectedRain = selected.rainMinutes ?: return null
        val optimalRain = optimal.rainMinutes ?: return null
        // Positive means the selected candidate gets more rain than the optimal one.
        val delta = selectedRain - optimalRain
        return when {
            delta == 0 -> "Même pluie que l'optimal"
            delta > 0 -> "+$delta min de pluie par rapport à l'optimal"
            else -> "−${-delta} min de pluie par rapport à l'optimal"
        }
    }
