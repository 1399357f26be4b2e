package fr.jalbenor.core.routing

/**
 * Fournisseur de routage injoignable.
 */
class RoutingUnavailableException(message: String, cause: Throwable? = null) :
    RuntimeException(message, cause)
