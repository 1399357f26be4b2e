package fr.jalbenor.app.plan

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.SystemClock
import fr.jalbenor.core.geo.LatLon
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Obtention d'une position ponctuelle.
 *
 * On s'appuie sur [LocationManager] de la platform Android, sans dépendance Google Play services.
 *
 * Le choix entre l'API moderne `getCurrentLocation` (Android 11+) et le fallback
 * `requestSingleUpdate` (< Android 11) est fait à l'exécution.
 */
class CurrentPosition(context: Context) {
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Récupère la position actuelle de l'utilisateur, ou `null` si elle ne peut l'être.
     *
     * `null` couvre : aucune permission accordée, ou ni lecture active ni dernière position récente
     * disponible. La demande de permission reste à la charge de l'appelant.
     */
    suspend fun get(timeoutMs: Long = 15_000L): LatLon? {
        // A zero or negative timeout returns null before any permission check.
        if (timeoutMs <= 0) return null

        val hasFine = appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val hasCoarse = appContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (!hasFine && !hasCoarse) return null

        val providers = buildList {
            if (hasFine) add(LocationManager.GPS_PROVIDER)
            if (hasFine || hasCoarse) add(LocationManager.NETWORK_PROVIDER)
        }
        val activeProviders = providers.filter { provider ->
            try {
                manager.isProviderEnabled(provider)
            } catch (_: SecurityException) {
                false
            } catch (_: IllegalArgumentException) {
                // Provider inconnu : considéré comme inactif.
                false
            }
        }

        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        for ((idx, provider) in activeProviders.withIndex()) {
            val remaining = deadline - SystemClock.elapsedRealtime()
            if (remaining <= 0) continue
            // Chaque provider restant reçoit une part égale du temps restant.
            val effectiveTimeout = remaining / (activeProviders.size - idx)
            try {
                // A null result or a timeout moves on to the next provider; the floor of 1 ms
                // keeps the timeout positive when less than one unit per provider remains.
                val fix = withTimeoutOrNull(effectiveTimeout.coerceAtLeast(1)) { currentLocation(provider) }
                    ?: continue
                return fix.toLatLon()
            } catch (_: SecurityException) {
                return null
            } catch (_: IllegalArgumentException) {
                continue
            }
        }

        // Aucune lecture active n'a abouti ; fallback sur la dernière position connue,
        // acceptée uniquement si elle date de moins de 10 minutes.
        val nowElapsedNanos = SystemClock.elapsedRealtimeNanos()
        val maxFallbackAge = TimeUnit.MINUTES.toNanos(10)
        // This loops over all permitted providers, not just the enabled ones, because a disabled
        // provider can still hold a recent last position.
        for (provider in providers) {
            val last = try {
                manager.getLastKnownLocation(provider)
            } catch (_: SecurityException) {
                return null
            } catch (_: IllegalArgumentException) {
                continue
            } ?: continue
            val age = nowElapsedNanos - last.elapsedRealtimeNanos
            // A negative age (a fix stamped after now) is rejected along with anything older than
            // ten minutes.
            if (age in 0..maxFallbackAge) return last.toLatLon()
        }
        return null
    }

    /** Obtient une lecture de position depuis un provider via l'API adaptée à la version d'Android. */
    private suspend fun currentLocation(provider: String): Location? = suspendCancellableCoroutine { cont ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 et supérieur : API getCurrentLocation
            val cancellationSignal = CancellationSignal()
            // Cancelling the signal when the timeout cancels the coroutine stops the pending
            // request.
            cont.invokeOnCancellation { cancellationSignal.cancel() }
            manager.getCurrentLocation(
                provider,
                cancellationSignal,
                appContext.mainExecutor,
                Consumer { location -> if (cont.isActive) cont.resume(location) },
            )
        } else {
            // Avant Android 11 : fallback sur requestSingleUpdate
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // Reprend la coroutine si elle est active, puis désinscrit le listener
                    if (cont.isActive) cont.resume(location)
                    // The listener is removed after the first fix even if the coroutine was
                    // already cancelled.
                    manager.removeUpdates(this)
                }

                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

                override fun onProviderEnabled(provider: String) {}

                override fun onProviderDisabled(provider: String) {}
            }
            // Without this, a timeout on older Android versions would leave the single update
            // registered on the main looper.
            cont.invokeOnCancellation { manager.removeUpdates(listener) }
            manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
        }
    }

    private fun Location.toLatLon() = LatLon(latitude, longitude)
}
