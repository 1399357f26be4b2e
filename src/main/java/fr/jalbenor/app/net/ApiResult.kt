package fr.jalbenor.app.net

/**
 * Issue d'un appel au serveur : la valeur, ou l'une des trois pannes que l'écran d'accès distingue
 * (clé refusée, serveur injoignable, autre échec).
 */
sealed interface ApiResult<out T> {
    data class Ok<out T>(val value: T) : ApiResult<T>

    /** Clé d'accès refusée (401/403) ou absente. */
    data object KeyRefused : ApiResult<Nothing>

    /** Pas de connexion au serveur. */
    data object Offline : ApiResult<Nothing>

    /** Toute autre panne : réponse en erreur ou illisible. */
    data class Failed(val reason: String) : ApiResult<Nothing>
}
