package fr.jalbenor.app

import android.os.Looper
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import fr.jalbenor.app.plan.SavedPlanFile
import fr.jalbenor.app.ui.theme.DayColors
import fr.jalbenor.app.ui.theme.NightColors
import fr.jalbenor.core.api.apiJson
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The settings from the app's start, paired with the backend stand-in: a change reaches the next plan. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun waitFor(text: String) =
        compose.waitUntil(60_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun pick(field: String, typed: String, place: String) {
        compose.onNodeWithText(field).performClick()
        compose.onNode(hasSetTextAction()).performTextInput(typed)
        waitFor(place)
        compose.onNodeWithText(place).performClick()
    }

    @Test
    fun aChangedSettingShowsSurvivesARestartAndReachesTheNextPlan() {
        val app = RuntimeEnvironment.getApplication()
        Stands.ign
        Stands.pair(app)
        var activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        pick("Départ", "Cae", "Caen")
        pick("Arrivée", "lisi", "Lisieux")
        waitFor("Choisis ton départ")
        val saved = File(app.filesDir, "last_plan.json")
        fun sentSettings() = apiJson.decodeFromString(SavedPlanFile.serializer(), saved.readText()).request.settings
        assertEquals(true, sentSettings()?.avoidMotorways)

        tap("Réglages")
        tap("Éviter les autoroutes")
        compose.onNodeWithText("Éviter les autoroutes").assertIsOff()
        tap("Jour"); compose.waitForIdle()
        assertEquals(DayColors.background.toArgb(), activity.get().window.statusBarColor)
        tap("Nuit"); compose.waitForIdle()
        assertEquals(NightColors.background.toArgb(), activity.get().window.statusBarColor)
        // The access screen, and back to the settings.
        tap("Changer l'accès")
        waitFor("Scanner le QR d’accès")
        activity.get().onBackPressedDispatcher.onBackPressed()
        waitFor("Changer l'accès")
        // Back to Prepare: the plan is asked again with the new settings.
        activity.get().onBackPressedDispatcher.onBackPressed()
        compose.waitUntil(60_000) {
            shadowOf(Looper.getMainLooper()).idle() // the plan's answer comes back on the main thread
            sentSettings()?.avoidMotorways == false
        }

        activity.pause().stop().destroy()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        tap("Réglages")
        compose.onNodeWithText("Éviter les autoroutes").performScrollTo().assertIsOff()
        compose.onNodeWithText("● Nuit").performScrollTo()
    }
}
