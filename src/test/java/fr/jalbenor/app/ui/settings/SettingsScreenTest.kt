/*
 * Renders SettingsScreen in a bare ComponentActivity with the day theme and glove-sized buttons,
 * then works it through the Compose test rule. tap and seen scroll a text into view first, slider
 * picks the nth node offering SetProgress, and slide sets its value through that action. Each test
 * writes through the UI or SettingsStore.update, then reads back with a fresh SettingsStore on the
 * same context, which shows what was persisted. The tests cover live display, persistence, the
 * clamping of values outside their range, the conversion to SettingsDto and the masking of the
 * stored key.
 */
package fr.jalbenor.app.ui.settings

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.assertIsOff
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import fr.jalbenor.app.settings.AccessConfig
import fr.jalbenor.app.settings.DisplayMode
import fr.jalbenor.app.settings.RiderPrefs
import fr.jalbenor.app.settings.SettingsStore
import fr.jalbenor.app.ui.prepare.DetourUnit
import fr.jalbenor.app.ui.theme.ButtonSize
import fr.jalbenor.app.ui.theme.MotoTheme
import fr.jalbenor.core.api.SettingsDto
import fr.jalbenor.core.planner.RainTolerance
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = SettingsStore(context)

    private fun show() =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            MotoTheme(night = false, size = ButtonSize.GLOVES) {
                SettingsScreen(store, onBack = {}, onOpenConnection = {}, onOpenHint = {})
            }
        }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun seen(text: String) = compose.onNodeWithText(text).performScrollTo()

    /** The sliders in screen order: detour, then curviness. */
    private fun slider(index: Int) =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[index].performScrollTo()

    private fun slide(index: Int, value: Float) =
        slider(index).performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    @Test
    fun eachKindOfSettingShowsAtOnceSurvivesARestartAndReachesTheSettingsDto() {
        show()
        // Km is chosen first so the detour slider allows 70; in time units it is held to 50, as
        // the next test shows.
        tap("Km"); slide(0, 70f); seen("+70 %")
        tap("Souple"); seen("● Souple"); seen("Pluie comptée dès 1,5 mm/h")
        tap("Éviter les autoroutes"); compose.onNodeWithText("Éviter les autoroutes").assertIsOff()
        tap("Éviter les péages"); compose.onNodeWithText("Éviter les péages").assertIsOff()
        // Curviness slides on a 0 to 1 scale and shows as a percentage.
        slide(1, 0.6f); seen("60 %")
        tap("+"); seen("25 min max")
        tap("Son des alertes"); compose.onNodeWithText("Son des alertes").assertIsOff()
        tap("Normale"); seen("● Normale")
        tap("Nuit"); seen("● Nuit")

        val expected = RiderPrefs(
            70, DetourUnit.KM, RainTolerance.RELAXED, avoidMotorways = false, avoidTolls = false,
            curviness = 0.6, maxShelterWaitMin = 25, sound = false, buttonSize = ButtonSize.NORMAL,
            display = DisplayMode.NIGHT,
        )
        // A new SettingsStore reads from storage; curviness is rounded to one decimal because the
        // slider may not land exactly on 0.6.
        val restarted = SettingsStore(context).prefs.value
        assertEquals(expected, restarted.copy(curviness = Math.round(restarted.curviness * 10) / 10.0))
        // KM detours go to the server capped at 50.
        assertEquals(
            SettingsDto(50.0, RainTolerance.RELAXED, false, false, restarted.curviness, 25),
            restarted.toSettingsDto(),
        )
    }

    @Test
    fun outOfRangeValuesAreHeldWithinTheirBounds() {
        // Values beyond their bounds are written before the screen shows.
        store.update { it.copy(maxDetourPct = 80, detourUnit = DetourUnit.KM, maxShelterWaitMin = 60) }
        show()
        // Back to time: 80 % is over its 50 % bound.
        tap("Temps"); slider(0).assert(hasProgressBarRangeInfo(ProgressBarRangeInfo(50f, 0f..50f, 9)))
        // + at 60 stays at 60, the upper bound.
        tap("+"); seen("60 min max")
        // Changed under the open screen; − at 5 holds 5, and a curviness of 3.0 shows as 100 %.
        store.update { it.copy(maxShelterWaitMin = 5, curviness = 3.0) }
        tap("−"); seen("5 min max"); seen("100 %")
        // The stored prefs now hold the clamped values: detour 50 and curviness 1.0.
        assertEquals(RiderPrefs(50, curviness = 1.0, maxShelterWaitMin = 5), store.prefs.value)
        // Values stored out of range on disk are clamped when read back.
        context.getSharedPreferences("rider_settings", Context.MODE_PRIVATE).edit()
            .putInt("maxShelterWaitMin", 200).putInt("maxDetourPct", -4).putString("display", "SEPIA").commit()
        // -4 reads back as 0, 200 as 60, and the unknown display name leaves the default display.
        assertEquals(RiderPrefs(0, curviness = 1.0, maxShelterWaitMin = 60), SettingsStore(context).prefs.value)
    }

    @Test
    fun theKeyIsShownMasked() {
        // Only the last four characters of the key may appear, and no part of its start.
        store.access = AccessConfig("https://moto.example", "secret-a3f2")
        show()
        seen("https://moto.example")
        seen("Clé enregistrée · …a3f2")
        compose.onNodeWithText("secret", substring = true).assertDoesNotExist()
    }
}
