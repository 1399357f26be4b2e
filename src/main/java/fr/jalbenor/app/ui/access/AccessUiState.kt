package fr.jalbenor.app.ui.access

import fr.jalbenor.app.settings.AccessConfig

/**
 * What the first-run connection screen renders. `checking` is true while a config is being
 * verified; `pending` non-null shows the replace-credentials confirmation; `configured` is set
 * once an access is stored.
 */
data class AccessUiState(
    val server: String,
    val key: String = "",
    val manual: Boolean = false,
    val checking: Boolean = false,
    val error: String? = null,
    val configured: Boolean = false,
    val pending: AccessConfig? = null,
) {
    /**
     * Leaves out key and pending so the access key never appears in logs or crash reports that
     * print this state.
     */
    override fun toString() =
        "AccessUiState(server=$server, checking=$checking, configured=$configured)"
}
