/*
 * Builds a ready-to-draw CardModel from a planner Decision, the optional RainAhead and a
 * confidence level. Rain wording is computed once up front, and a single branch on the decision
 * kind then sets the chip, title and chip tone. A detail line is added after that, and the result
 * carries the decision's message unchanged.
 */
package fr.jalbenor.core.ride

import fr.jalbenor.core.planner.ConfidenceLevel
import kotlin.math.roundToInt

object CardModels {

    /** Délai d'équipement, en secondes (2 min). */
    const val EQUIPPED_AFTER_S = 120L

    fun of(
        decision: Decision,
        ahead: RainAhead?,
        confidence: ConfidenceLevel,
        canGearUp: Boolean,
    ): CardModel {
        // The storm flag selects the STORM tone and the word "Orage". Otherwise, including when
        // ahead is null, it is RAIN with "Pluie".
        val tone = if (ahead?.storm == true) Tone.STORM else Tone.RAIN
        val kindWord = if (ahead?.storm == true) "Orage" else "Pluie"
        // A kilometre figure exists only when a rain start time is known. It rounds dryKm, so 3.6
        // gives 4. The non-null check also lets the compiler treat ahead as non-null here.
        val distKm = if (ahead?.startsInMin != null) ahead.dryKm.roundToInt() else null
        // Pastille de pluie : distance au sec si connue, sinon délai avant la pluie.
        val rainChip = distKm?.let { "$it km" }
            ?: decision.rainInMin?.let { DecisionTexts.duration(it) }
        // The title falls back from distance, to minutes until rain, to a bare "annoncée".
        val inStr = distKm?.let { "$kindWord dans $it km" }
            ?: decision.rainInMin?.let { "$kindWord dans ${DecisionTexts.duration(it)}" }
            ?: "$kindWord annoncée"
        val abriStr = decision.shelterInM?.let { DecisionTexts.distance(it) }

        var chip: String?
        var title: String
        var chipTone: Tone

        when (decision.kind) {
            DecisionKind.DRY -> {
                val windowCut = ahead?.startsInMin != null
                if (windowCut) {
                    // A DRY decision still names the coming rain when a start time exists. A storm
                    // gets an ORAGE chip in storm tone, while rain keeps the SEC chip and dry
                    // tone.
                    if (ahead.storm) { chip = "ORAGE"; title = inStr; chipTone = Tone.STORM }
                    else { chip = "SEC"; title = inStr; chipTone = Tone.DRY }
                } else {
                    chip = "SEC"; title = "Sec jusqu'à l'arrivée"; chipTone = Tone.DRY
                }
            }
            DecisionKind.RAIN_LATER -> { chip = rainChip; title = inStr; chipTone = tone }
            DecisionKind.DETOUR -> {
                // The detour cost appears only when neither rain distance nor rain delay is known.
                // For example, detourExtraMin 5 gives "+5 min", and null leaves no chip.
                if (rainChip != null) {
                    chip = rainChip; title = inStr; chipTone = tone
                } else {
                    chip = decision.detourExtraMin?.let { "+$it min" }
                    title = "Détour"; chipTone = tone
                }
            }
            DecisionKind.PAUSE -> { chip = abriStr; title = "Pause à l'abri"; chipTone = Tone.ACTION }
            DecisionKind.GEAR_UP -> { chip = abriStr; title = "Équipe-toi"; chipTone = Tone.ACTION }
            DecisionKind.BRIEF_SHOWER -> { chip = rainChip; title = "Averse courte"; chipTone = tone }
            DecisionKind.DRY_FOR_GOOD -> {
                chip = "SEC"
                // LOW confidence softens the advice instead of telling the rider to take off rain
                // gear.
                title = if (confidence == ConfidenceLevel.LOW) "Sec, mais incertain" else "Tu peux te déséquiper"
                chipTone = Tone.DRY
            }
            DecisionKind.EQUIPPED -> {
                chip = decision.rainRidingMin?.let { DecisionTexts.duration(it) }
                title = "Encore sous la pluie"; chipTone = tone
            }
            DecisionKind.NO_WEATHER -> { chip = "?"; title = "Météo indisponible"; chipTone = Tone.UNKNOWN }
        }

        // Ligne : créneau de pluie éventuel puis confiance, absente sans météo.
        var line: String? = null
        // The line is built as the rain slot, when a start time exists, followed by the confidence
        // word, joined with " · ". NO_WEATHER leaves the line null.
        if (decision.kind != DecisionKind.NO_WEATHER) {
            val parts = mutableListOf<String>()
            if (ahead?.startsInMin != null) {
                parts.add("dans ${DecisionTexts.duration(ahead.startsInMin)}" +
                        (ahead.lastsMin?.let { ", dure ${DecisionTexts.duration(it)}" } ?: ""))
            }
            parts.add("confiance ${BubbleModels.confidenceWord(confidence)}")
            line = parts.joinToString(" · ")
        }

        // The card's tone is the per-kind chipTone, not the rain/storm tone, and the equip button
        // appears only for GEAR_UP when canGearUp is true.
        return CardModel(
            chip = chip,
            title = title,
            line = line,
            message = decision.message,
            tone = chipTone,
            showEquippedButton = decision.kind == DecisionKind.GEAR_UP && canGearUp,
        )
    }
}
