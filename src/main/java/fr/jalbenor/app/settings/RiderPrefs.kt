package fr.jalbenor.app.settings

import fr.jalbenor.app.ui.prepare.DetourUnit
import fr.jalbenor.app.ui.theme.ButtonSize
import fr.jalbenor.core.api.SettingsDto
import fr.jalbenor.core.planner.RainTolerance

/**
 * Non-access rider preferences.
 */
data class RiderPrefs(
    val maxDetourPct: Int = 15,
    val detourUnit: DetourUnit = DetourUnit.TIME,
    val tolerance: RainTolerance = RainTolerance.STRICT,
    val avoidMotorways: Boolean = true,
    val avoidTolls: Boolean = true,
    val curviness: Double = 0.0,
    val maxShelterWaitMin: Int = 20,
    val sound: Boolean = true,
    val buttonSize: ButtonSize = ButtonSize.GLOVES,
    val display: DisplayMode = DisplayMode.AUTO,
) {
    /** Values clamped to their allowed ranges. */
    fun coerced(): RiderPrefs = copy(
        // KM mode allows up to 100, the other unit up to 50.
        maxDetourPct = maxDetourPct.coerceIn(
            0,
            if (detourUnit == DetourUnit.KM) 100 else 50,
        ),
        curviness = curviness.coerceIn(0.0, 1.0),
        maxShelterWaitMin = maxShelterWaitMin.coerceIn(5, 60),
    )

    /** Projection sent to the server (`SettingsDto`: detour, route preferences). */
    fun toSettingsDto(): SettingsDto {
        // Clamps first, so a stored 80 in TIME mode is sent as 50.
        val c = coerced()
        return SettingsDto(
            // KM mode: the value is sent capped at 50.
            maxDetourPct = (if (c.detourUnit == DetourUnit.KM) minOf(c.maxDetourPct, 50) else c.maxDetourPct).toDouble(),
            tolerance = c.tolerance,
            avoidMotorways = c.avoidMotorways,
            avoidTolls = c.avoidTolls,
            curviness = c.curviness,
            maxShelterWaitMin = c.maxShelterWaitMin,
        )
    }
}
