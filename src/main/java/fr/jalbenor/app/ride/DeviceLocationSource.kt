/*
 * Feeds the phone's GPS provider into the ride code as Fix values. start registers one listener
 * that delivers on the main looper, and keeps it only once registration succeeds. stop unregisters
 * it. Registration failures go to onError as user-facing messages instead of being thrown.
 */
package fr.jalbenor.app.ride

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.ride.Fix

/**
 * LocationSource réel : GPS du téléphone via le LocationManager Android (API
 * plate-forme, sans dépendance Play Services).
 */
class DeviceLocationSource(context: Context) : LocationSource {

    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var listener: LocationListener? = null

    /**
     * Permission is not checked here. If it has been revoked, the SecurityException caught below
     * reports it.
     */
    @SuppressLint("MissingPermission")
    override fun start(onFix: (Fix) -> Unit, onError: (String) -> Unit) {
        val l = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                onFix(Fix(LatLon(location.latitude, location.longitude), location.accuracy))
            }
        }
        try {
            manager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                UPDATE_INTERVAL_MS,
                UPDATE_DISTANCE_M,
                l,
                Looper.getMainLooper(),
            )
            // This is set only after registration succeeds, so stop has nothing to remove after a
            // failed start.
            listener = l
        } catch (e: IllegalArgumentException) {
            onError("GPS indisponible sur ce téléphone")
        } catch (e: SecurityException) {
            onError("Autorisation de localisation retirée")
        }
    }

    override fun stop() {
        listener?.let { manager.removeUpdates(it) }
        listener = null
    }

    private companion object {
        const val UPDATE_INTERVAL_MS = 2_000L
        /**
         * Zero metres means updates are not held back by distance and are paced only by the
         * interval.
         */
        const val UPDATE_DISTANCE_M = 0f
    }
}
