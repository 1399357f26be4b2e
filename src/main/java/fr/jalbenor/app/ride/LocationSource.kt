package fr.jalbenor.app.ride

import fr.jalbenor.core.ride.Fix

/**
 * Source d'un Fix de position.
 */
interface LocationSource {
    /** Démarre le suivi. [onFix] est appelé à chaque position ; [onError] si indisponible. */
    fun start(onFix: (Fix) -> Unit, onError: (String) -> Unit)

    /** Arrête le suivi. */
    fun stop()
}
