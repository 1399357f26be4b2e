package fr.jalbenor.core.ride

/** Classe d'échec. */
enum class Failure { OFFLINE, RETRYABLE, KEY_REFUSED, REJECTED }
