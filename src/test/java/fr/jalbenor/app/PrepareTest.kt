package fr.jalbenor.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Preparing a trip from the app's start, paired with the backend stand-in, places from the IGN stand-in. */
@RunWith(RobolectricTestRunner::class)
class PrepareTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun ComposeTestRule.waitFor(text: String, ms: Long = 60_000) =
        waitUntil(ms) { onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeTestRule.pick(field: String, typed: String, place: String) {
        onNodeWithText(field).performClick()
        onNode(hasSetTextAction()).performTextInput(typed)
        waitFor(place, 10_000)
        onNodeWithText(place).performClick()
    }

    @Test
    fun placesTypedInBothFieldsShowAPlan() {
        Stands.ign
        Stands.pair(RuntimeEnvironment.getApplication())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.pick("Départ", "Cae", "Caen")
        compose.pick("Arrivée", "lisi", "Lisieux")
        compose.waitFor("Choisis ton départ")
        compose.onNodeWithText("Caen → Lisieux").performScrollTo()
        compose.onNodeWithText("Lancer avec Waze").performScrollTo()
    }
}
