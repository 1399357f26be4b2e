/*
 * Defines the serializable categories that a Decision's kind field can hold.
 */
package fr.jalbenor.core.ride

import kotlinx.serialization.Serializable

@Serializable
enum class DecisionKind {
    DRY, RAIN_LATER, DETOUR, PAUSE, GEAR_UP, BRIEF_SHOWER, EQUIPPED, DRY_FOR_GOOD, NO_WEATHER
}
