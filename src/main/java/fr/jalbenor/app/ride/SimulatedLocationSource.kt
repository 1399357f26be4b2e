package fr.jalbenor.app.ride

import android.os.Handler
import android.os.Looper
import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.ride.Fix
import fr.jalbenor.core.ride.SimulatedPath

/**
 * Simulateur de GPS : rejoue l'itinéraire passant par [stages] à vitesse
 * constante, un fix par seconde.
 */
class SimulatedLocationSource(
    private val stages: List<LatLon>,
) : LocationSource {
    private companion object {
        /** Vitesse de rejeu, en km/h. */
        const val SPEED_KMH = 130.0

        /** Intervalle entre deux fixes, en secondes. */
        const val STEP_S = 1L
    }

    /**
     * Fixes are posted on the main looper, so onFix always runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var tick: Runnable? = null

    override fun start(
        onFix: (Fix) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Each start builds a fresh iterator, so the replay always restarts from the first stage.
        val frames = SimulatedPath.positions(stages, SPEED_KMH, STEP_S).iterator()
        val runnable =
            object : Runnable {
                override fun run() {
                    if (!frames.hasNext()) return
                    val pos = frames.next()
                    // The next tick is scheduled only while frames remain, so the chain stops by
                    // itself after the last fix is sent.
                    if (frames.hasNext()) handler.postDelayed(this, STEP_S * 1000)
                    // Précision fixe pour les positions simulées.
                    onFix(Fix(pos, 5f))
                }
            }
        tick = runnable
        handler.post(runnable)
    }

    override fun stop() {
        // Removing the pending callback stops the replay, even partway through the path.
        tick?.let(handler::removeCallbacks)
        tick = null
    }
}
