/*
 * Exercises AccessViewModel without Android. The store is an in-memory AccessStore, and the key
 * check is a lambda that records each AccessConfig in checked and returns answer, so a test
 * changes the server's reply by reassigning answer. vm is lazy, so a test can set store.access
 * before the view model is first built. The main dispatcher is replaced by an unconfined test
 * dispatcher around each test, so the view model's coroutines run at once and state can be
 * asserted straight after each call.
 */
package fr.jalbenor.app.ui.access

import fr.jalbenor.app.net.ApiResult
import fr.jalbenor.app.settings.AccessConfig
import fr.jalbenor.app.settings.AccessStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The access screen's rules, with the key check answering [answer] and an in-memory store. */
@OptIn(ExperimentalCoroutinesApi::class)
class AccessViewModelTest {
    private val store = object : AccessStore { override var access: AccessConfig? = null }
    private var answer: ApiResult<Unit> = ApiResult.Ok(Unit)
    private val checked = mutableListOf<AccessConfig>()
    private val vm by lazy {
        AccessViewModel(store, "https://defaut.example") { checked += it; answer }
    }
    private val old = AccessConfig("https://ancien.example", "old")
    private val link = "jalbenor://config?server=https://moto.example&key=k1"

    @Before fun main() = Dispatchers.setMain(UnconfinedTestDispatcher())
    @After fun reset() = Dispatchers.resetMain()

    @Test fun `refused, unreachable and failing servers get their message and store nothing`() {
        // Each failing answer must map to its own message, leave neither checking nor configured
        // set, and store nothing; the same link is reused on every round.
        for ((result, message) in listOf(
            ApiResult.KeyRefused to "Clé d'accès refusée : vérifie-la avec Lucas",
            ApiResult.Offline to "Serveur injoignable : vérifie ta connexion",
            ApiResult.Failed("HTTP 503") to "Le serveur ne répond pas. Réessaie dans un instant.",
        )) {
            answer = result
            vm.onLink(link)
            assertEquals(message, vm.state.value.error)
            assertFalse(vm.state.value.checking || vm.state.value.configured)
            assertNull(store.access)
        }
        // The link's values stay in the fields, to be corrected by hand.
        assertEquals("https://moto.example", vm.state.value.server)
        assertEquals("k1", vm.state.value.key)
    }

    @Test fun `bad links and manual entries are told before any check`() {
        vm.onLink("jalbenor://config?server=http://moto.example&key=k1") // cleartext off the loopback
        assertEquals("Lien d'accès invalide", vm.state.value.error)
        vm.onServerChange("moto.example")
        vm.onKeyChange("k1")
        // A server without a scheme is rejected before any check.
        vm.submitManual()
        assertEquals("Adresse du serveur invalide", vm.state.value.error)
        vm.onServerChange("https://moto.example")
        // With the server now valid, a blank key gives the missing-key message.
        vm.onKeyChange("  ")
        vm.submitManual()
        assertEquals("Saisis ta clé d'accès", vm.state.value.error)
        vm.onScanCancelled()
        assertEquals("Autorise la caméra ou saisis l'accès à la main", vm.state.value.error)
        // None of these cases reached the key check.
        assertTrue(checked.isEmpty())
    }

    @Test fun `manual entry is checked trimmed, then stored`() {
        vm.showManual()
        // Spaces around both fields are stripped before the check, and plain http passes here
        // because the host is the loopback; after success the key field is emptied.
        vm.onServerChange(" http://127.0.0.1:8080 ")
        vm.onKeyChange(" k1 ")
        vm.submitManual()
        val cfg = AccessConfig("http://127.0.0.1:8080", "k1")
        assertEquals(listOf(cfg), checked)
        assertEquals(cfg, store.access)
        assertTrue(vm.state.value.configured)
        assertEquals("", vm.state.value.key)
    }

    @Test fun `with an access stored, a link waits for Remplacer or Annuler`() {
        // Set before vm is first touched, so the lazy view model starts out configured.
        store.access = old
        assertTrue(vm.state.value.configured)
        // With an access stored, a valid link is held as pending and is not checked until
        // confirmed.
        vm.onLink(link)
        assertEquals(AccessConfig("https://moto.example", "k1"), vm.state.value.pending)
        assertTrue(checked.isEmpty())
        vm.cancelReplace()
        assertNull(vm.state.value.pending)
        assertEquals(old, store.access)

        vm.onLink(link)
        answer = ApiResult.KeyRefused
        // confirmReplace checks the pending config; when it is refused, the old access stays
        // stored.
        vm.confirmReplace()
        assertEquals(old, store.access) // a refused new key keeps the old access
        assertEquals("Clé d'accès refusée : vérifie-la avec Lucas", vm.state.value.error)
        answer = ApiResult.Ok(Unit)
        // The pending link survives the refusal, so confirming again with an Ok answer stores it
        // and clears pending.
        vm.confirmReplace()
        assertEquals(AccessConfig("https://moto.example", "k1"), store.access)
        assertNull(vm.state.value.pending)
    }
}
