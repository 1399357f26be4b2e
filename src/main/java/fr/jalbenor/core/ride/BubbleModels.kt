package fr.jalbenor.core.ride

import fr.jalbenor.core.planner.ConfidenceLevel
import java.time.Duration
import java.time.Instant
import kotlin.math.roundToInt

object BubbleModels {

    /** Freshness window: above this, the decision is stale and must not advise. */
    const val STALE_AFTER_S: Long = 900 // 15 min

    /**
     * Null answeredAt counts as stale. Uses whole seconds, so exactly 900 s (15 min) is still
     * fresh and 901 s is stale.
     */
    fun isStale(answeredAt: Instant?, now: Instant): Boolean =
        answeredAt == null || Duration.between(answeredAt, now).seconds > STALE_AFTER_S

    /**
     * Line 1 of the bubble. No data or stale data ⇒ no advice:
     *  - GPS lost / error ⇒ neutral marker;
     *  - stale decision ⇒ "?" "météo", shown as offline;
     *  - no answer yet / no weather ⇒ "…" or "?" "météo";
     *  - normal ⇒ big number + small label in the decision's tone, ring = confidence.
     */
    fun of(
        decision: Decision?,
        ahead: RainAhead?,
        confidence: ConfidenceLevel?,
        offline: Boolean,
        stage: BubbleStatus,
        stale: Boolean = false,
    ): BubbleModel {
        // GPS loss and error win over any decision, stale or not, and never show a confidence
        // ring.
        if (stage is BubbleStatus.GpsLost) {
            return BubbleModel("GPS", "perdu", Tone.UNKNOWN, null, 0f, offline)
        }
        if (stage is BubbleStatus.Error) {
            return BubbleModel("!", "erreur", Tone.ACTION, null, 0f, offline)
        }
        // Checked before the no-weather branch, so a stale decision of any kind shows "?" and
        // forces offline even if the device is online.
        if (decision != null && stale) {
            return BubbleModel("?", "météo", Tone.UNKNOWN, null, 0f, offline = true)
        }
        if (decision == null || decision.kind == DecisionKind.NO_WEATHER) {
            // "…" means no answer has arrived yet; "?" means an answer came back without weather.
            val big = if (decision == null) "…" else "?"
            return BubbleModel(big, "météo", Tone.UNKNOWN, null, 0f, offline)
        }

        // A storm only changes the tone when rain is ahead; for dry kinds it also needs
        // startsInMin.
        val storm = ahead?.storm == true
        val imminentTone = if (storm) Tone.STORM else Tone.RAIN
        val (big, small, tone) = when (decision.kind) {
            DecisionKind.RAIN_LATER, DecisionKind.BRIEF_SHOWER -> when {
                // A known rain start in the ahead data is preferred over the decision's own minute
                // count.
                ahead?.startsInMin != null ->
                    // Rain starts ahead: distance-to-rain counter in the weather tone.
                    Triple(dryText(ahead).first, dryText(ahead).second, imminentTone)
                else ->
                    Triple(decision.rainInMin?.toString() ?: "?", if (storm) "min avant l'orage" else "min avant la pluie", imminentTone)
            }
            DecisionKind.DRY, DecisionKind.DRY_FOR_GOOD ->
                Triple(
                    dryText(ahead).first,
                    dryText(ahead).second,
                    if (storm && ahead?.startsInMin != null) Tone.STORM else Tone.DRY,
                )
            DecisionKind.PAUSE, DecisionKind.GEAR_UP -> {
                val m = decision.shelterInM
                if (m != null) {
                    val parts = distanceParts(m)
                    Triple(parts.first, parts.second, Tone.ACTION)
                } else if (decision.kind == DecisionKind.GEAR_UP) {
                    Triple("ICI", "équipe-toi", Tone.ACTION)
                } else {
                    Triple("PAUSE", "à l'abri", Tone.ACTION)
                }
            }
            DecisionKind.DETOUR ->
                // Time added by the detour, not a distance.
                Triple("+${decision.detourExtraMin ?: 0}", "min", imminentTone)
            DecisionKind.EQUIPPED ->
                Triple(decision.rainRidingMin?.toString() ?: "?", "min sous la pluie", imminentTone)
            // Unreachable after the early return, but needed for the when to be exhaustive.
            DecisionKind.NO_WEATHER -> Triple("?", "météo", Tone.UNKNOWN)
        }

        return BubbleModel(big, small, tone, confidenceWord(confidence), ring(confidence), offline)
    }

    /** Dry-distance counter before rain, or "SEC" when no rain is ahead. */
    private fun dryText(ahead: RainAhead?): Pair<String, String> {
        if (ahead?.startsInMin != null) {
            // Rounded to whole km, e.g. 4.6 shows "5".
            return ahead.dryKm.roundToInt().toString() to
                if (ahead.storm) "km avant l'orage" else "km au sec"
        }
        return "SEC" to "jusqu'à l'arrivée"
    }

    /** "47 km" → ("47", "km"). */
    private fun distanceParts(m: Double): Pair<String, String> {
        val s = DecisionTexts.distance(m)
        val parts = s.split(' ')
        // Assumes DecisionTexts.distance returns exactly "<number> <unit>" with one space; a
        // string without a space makes parts[1] throw.
        return parts[0] to parts[1]
    }

    fun confidenceWord(c: ConfidenceLevel?): String? = when (c) {
        ConfidenceLevel.HIGH -> "fiable"
        ConfidenceLevel.MEDIUM -> "moyenne"
        ConfidenceLevel.LOW -> "incertaine"
        null -> null
    }

    /**
     * Ring fill follows the confidence level in thirds; unknown confidence leaves the ring empty.
     */
    private fun ring(c: ConfidenceLevel?): Float = when (c) {
        ConfidenceLevel.HIGH -> 1f
        ConfidenceLevel.MEDIUM -> 0.66f
        ConfidenceLevel.LOW -> 0.33f
        null -> 0f
    }
}
