/*
 * Picks whether detour percentages, the slider range and candidate filtering use travel time or
 * kilometres.
 */
package fr.jalbenor.app.ui.prepare

enum class DetourUnit {
    TIME,
    KM,
}
