package fr.jalbenor.core.routing

/**
 * Levée quand le routage est impossible.
 */
class RoutingException(message: String) : RuntimeException(message)
