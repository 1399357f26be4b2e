package fr.jalbenor.core.weather

/**
 * Le fournisseur sait répondre, mais la zone demandée n'est pas dans sa couverture.
 * Distinct d'une panne (réseau, API indisponible).
 */
class NotCoveredException(message: String) : WeatherException(message)
