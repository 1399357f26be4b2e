/*
 * Builds the informal French sentences shown to the rider for each ride decision: staying on
 * course, detouring, pausing at a shelter, gearing up or resuming. Every sentence naming a shelter
 * goes through withPlace, which formats the place with place and rebuilds with the unnamed form
 * when the text passes MAX_LENGTH. Minutes and metres are rounded by duration and distance. The
 * object holds no state, so calls can come in any order.
 */
package fr.jalbenor.core.ride

import fr.jalbenor.core.planner.ConfidenceLevel
import fr.jalbenor.core.shelter.Shelter
import fr.jalbenor.core.shelter.ShelterKind
import kotlin.math.roundToInt

/**
 * Textes de décision, français, tutoiement.
 * Lieu : forme fixe + nom, avec repli sur la forme fixe seule au-delà de [MAX_LENGTH] car.
 */
object DecisionTexts {

    /**
     * Character limit for a sentence built by withPlace; only the named form is checked against
     * it.
     */
    const val MAX_LENGTH = 80

    // ------------------------------------------------------------------
    // DANS L'AXE

    fun dry(): String = "Sec prévu jusqu'à l'arrivée"

    fun rainLater(rainInMin: Int): String =
        "Pluie dans ~${duration(rainInMin)} sur la route, on surveille"

    fun briefShower(): String = "Averse courte : pas la peine de t'équiper"

    fun equipped(rainRidingMin: Int): String =
        "Encore ~${duration(rainRidingMin)} de route sous la pluie"

    // ------------------------------------------------------------------
    // CONTOURNER / ABRITÉ

    fun dryForGood(confidence: ConfidenceLevel): String =
        if (confidence == ConfidenceLevel.LOW)
            "Sec prévu, mais prévision incertaine : garde ta tenue"
        else "Sec prévu jusqu'à l'arrivée, tu peux enlever la tenue de pluie"

    fun noWeather(): String =
        "Météo indisponible : itinéraire direct, reste attentif au ciel"

    /**
     * A null side leaves out the direction, giving "Détour (+10 min) pour éviter la pluie".
     */
    fun detour(side: Side?, extraMin: Int): String {
        val via = when (side) {
            Side.LEFT -> " par la gauche"
            Side.RIGHT -> " par la droite"
            null -> ""
        }
        return "Détour$via (+${duration(extraMin)}) pour éviter la pluie"
    }

    fun pause(shelter: Shelter, inM: Double, waitMin: Int): String =
        withPlace(shelter) { place -> "Pause à l'abri $place dans ${distance(inM)} : repars dans ~${duration(waitMin)}" }

    fun pauseHere(shelter: Shelter, waitMin: Int): String =
        withPlace(shelter) { place -> "Reste à l'abri $place : repars dans ~${duration(waitMin)}" }

    fun resume(): String = "Repars, c'est dégagé : route sèche prévue"

    fun gearUpHere(rainRidingMin: Int): String =
        "Équipe-toi ici : pluie sur ~${duration(rainRidingMin)}"

    /**
     * The shelter sentence needs both shelter and inM; if either is null, the generic village or
     * station advice is used.
     */
    fun gearUp(shelter: Shelter?, inM: Double?, rainRidingMin: Int): String {
        val pluie = "pluie sur ~${duration(rainRidingMin)}"
        return if (shelter != null && inM != null)
            withPlace(shelter) { place -> "Arrête-toi $place dans ${distance(inM)} pour t'équiper : $pluie" }
        else "Équipe-toi au prochain village ou à la prochaine station : $pluie"
    }

    /** L'abri est derrière : le texte demande un demi-tour. */
    fun gearUpBehind(shelter: Shelter, inM: Double, rainRidingMin: Int): String =
        withPlace(shelter) { place -> "Fais demi-tour : abri $place à ${distance(inM)}, pluie sur ~${duration(rainRidingMin)}" }

    // ------------------------------------------------------------------
    // Lieu

    fun place(shelter: Shelter): String = place(shelter.kind, shelter.name)

    private fun place(kind: ShelterKind, name: String?): String {
        // A blank or whitespace-only name counts as absent.
        val nom = name?.trim()?.takeIf { it.isNotEmpty() }
        return when (kind) {
            ShelterKind.FUEL -> "à la station" + (nom?.let { " $it" } ?: "")
            ShelterKind.CAFE -> "au café" + (nom?.let { " $it" } ?: "")
            ShelterKind.RESTAURANT -> "au restaurant" + (nom?.let { " $it" } ?: "")
            ShelterKind.REST_AREA -> when {
                // Nom commençant par « aire » : élision, « à l'aire du Lac »
                nom != null && nom.startsWith("aire", ignoreCase = true) -> "à l'a${nom.drop(1)}"
                nom != null -> "à l'aire $nom"
                else -> "à l'aire"
            }
            // A village name is used alone, with no "village" noun, e.g. "à Vire".
            ShelterKind.VILLAGE -> if (nom != null) "à $nom" else "au village"
        }
    }

    /**
     * Si le nom fait dépasser [MAX_LENGTH] au texte assemblé,
     * repli sur le lieu fixe seul.
     */
    private fun withPlace(shelter: Shelter, text: (String) -> String): String {
        val full = text(place(shelter))
        // The fallback text is not length-checked again, so it can still exceed MAX_LENGTH if the
        // fixed part is long.
        return if (full.length <= MAX_LENGTH) full else text(place(shelter.kind, null))
    }

    // ------------------------------------------------------------------
    // Durées

    /** "3 min" / "20 min" / "1 h 05" / "2 h". */
    fun duration(min: Int): String {
        // Up to 15 minutes the value is kept exact; zero or negative input shows as "1 min".
        if (min <= 15) return "${min.coerceAtLeast(1)} min"
        // Above 15, minutes round to the nearest 5: 17 becomes 15, 63 becomes 65.
        val total = (min / 5.0).roundToInt() * 5
        if (total < 60) return "$total min"
        val h = total / 60
        val m = total % 60
        // Minutes are padded to two digits: a total of 65 gives "1 h 05", and 120 gives "2 h".
        return if (m == 0) "$h h" else "$h h ${m.toString().padStart(2, '0')}"
    }

    /** "400 m" / "2 km" / "12 km". */
    fun distance(m: Double): String =
        if (m < 950) "${(((m / 100).roundToInt()) * 100).coerceAtLeast(100)} m"
        else "${(m / 1000).roundToInt()} km"
}
