package fr.jalbenor.app.ui.access

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import fr.jalbenor.app.net.ApiResult
import fr.jalbenor.app.settings.AccessConfig
import fr.jalbenor.app.settings.AccessStore
import fr.jalbenor.app.settings.validServerUrl

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Messages shown when verification fails. */
private const val MSG_REFUSED = "Clé d'accès refusée : vérifie-la avec Lucas"

/**
 * Offline and refused keys get different messages, so the user knows whether to check the network
 * or the key.
 */
private const val MSG_OFFLINE = "Serveur injoignable : vérifie ta connexion"

private const val MSG_FAILED = "Le serveur ne répond pas. Réessaie dans un instant."

/**
 * State holder for the first-run server-connection screen. An access is stored only after
 * `check` succeeds for it.
 */
class AccessViewModel(
    private val store: AccessStore,
    defaultServer: String,
    private val check: suspend (AccessConfig) -> ApiResult<Unit>
) : ViewModel() {

    /**
     * configured starts from the store, so a returning user with stored access skips the setup
     * screen.
     */
    private val _state = MutableStateFlow(
        AccessUiState(server = defaultServer, configured = store.access != null)
    )
    val state: StateFlow<AccessUiState> = _state.asStateFlow()

    fun onServerChange(value: String) = _state.update { it.copy(server = value) }

    fun onKeyChange(value: String) = _state.update { it.copy(key = value) }

    /** Reveals the manual fields (camera unavailable, or user chose not to scan). */
    fun showManual() = _state.update { it.copy(manual = true, error = null) }

    /** Manual submit: validate the shape, then verify live, then store. */
    fun submitManual() {
        val s = _state.value
        // Ignores a submit while a check is running, so one tap cannot start two checks.
        if (s.checking) return
        // Trims before validating and storing, so pasted whitespace never reaches the stored
        // config.
        val server = s.server.trim()
        val key = s.key.trim()
        if (!validServerUrl(server)) {
            fail("Adresse du serveur invalide")
            return
        }
        if (key.isEmpty()) {
            fail("Saisis ta clé d'accès")
            return
        }
        verify(AccessConfig(server, key))
    }

    /** A scanned deep link. Prefills and verifies when no access is stored, asks before replacing existing credentials. */
    fun onLink(uri: String) {
        if (_state.value.checking) return
        val cfg = AccessConfig.parse(uri)
        // With no stored access, a link is applied at once. With stored access, it waits in
        // pending for confirmation, and an invalid link there is silently ignored.
        if (store.access == null) {
            if (cfg == null) {
                fail("Lien d'accès invalide")
                return
            }
            // Prefills the manual fields, so if the check fails the user can correct them instead
            // of rescanning.
            _state.update { it.copy(server = cfg.serverUrl, key = cfg.apiKey) }
            verify(cfg)
        } else if (cfg != null) {
            _state.update { it.copy(error = null, pending = cfg) }
        }
    }

    /** Scanner dismissed before linking (deny / no camera): surface the manual path. */
    fun onScanCancelled() {
        fail("Autorise la caméra ou saisis l'accès à la main")
    }

    fun confirmReplace() {
        // Does nothing when no replacement is pending; pending is cleared only after a successful
        // check.
        val cfg = _state.value.pending ?: return
        verify(cfg)
    }

    fun cancelReplace() = _state.update { it.copy(pending = null, error = null) }

    private fun fail(message: String) = _state.update { it.copy(error = message, checking = false) }

    /** Verify live, persist only a successful config, report offline/refusal differently. */
    private fun verify(cfg: AccessConfig) {
        // Repeats the guard because confirmReplace and onLink reach verify without passing through
        // submitManual.
        if (_state.value.checking) return
        _state.update { it.copy(checking = true, error = null) }
        viewModelScope.launch {
            when (check(cfg)) {
                is ApiResult.Ok -> {
                    // Persists only after the server accepts the config, so a failed check never
                    // overwrites working credentials.
                    store.access = cfg
                    _state.update {
                        // Clears the typed key after success so it does not stay in UI state.
                        it.copy(checking = false, configured = true, pending = null, key = "")
                    }
                }

                ApiResult.KeyRefused -> fail(MSG_REFUSED)

                ApiResult.Offline -> fail(MSG_OFFLINE)

                is ApiResult.Failed -> fail(MSG_FAILED)
            }
        }
    }
}
