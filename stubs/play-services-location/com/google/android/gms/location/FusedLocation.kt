/*
 * Stand-in for Google Play services' fused location provider (com.google.android.gms.location),
 * which cannot run without Play services: the classes and members that LocationService calls,
 * doing the provider's work over the platform LocationManager (which Robolectric's shadows feed).
 * Tasks and common.api stay the real play-services packages.
 */
package com.google.android.gms.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    const val PRIORITY_LOW_POWER = 104
    const val PRIORITY_PASSIVE = 105
}

class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateDistanceMeters: Float
) {
    companion object {
        const val PRIORITY_HIGH_ACCURACY = Priority.PRIORITY_HIGH_ACCURACY
        const val PRIORITY_BALANCED_POWER_ACCURACY = Priority.PRIORITY_BALANCED_POWER_ACCURACY
        const val PRIORITY_LOW_POWER = Priority.PRIORITY_LOW_POWER
    }

    /** Only the priority, the interval and the distance reach LocationManager; the rest is taken and kept out. */
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minDistance = 0f
        fun setMinUpdateIntervalMillis(millis: Long) = this
        fun setMinUpdateDistanceMeters(meters: Float) = apply { minDistance = meters }
        fun setMaxUpdateDelayMillis(millis: Long) = this
        fun setWaitForAccurateLocation(wait: Boolean) = this
        fun setMaxUpdateAgeMillis(millis: Long) = this
        fun build() = LocationRequest(priority, intervalMillis, minDistance)
    }
}

/** The check answers from the providers' state, whatever the requests ask. */
class LocationSettingsRequest private constructor() {
    class Builder {
        fun addLocationRequest(request: LocationRequest) = this
        fun setAlwaysShow(show: Boolean) = this
        fun build() = LocationSettingsRequest()
    }
}

class LocationSettingsResponse internal constructor()

class LocationResult internal constructor(private val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

class LocationAvailability internal constructor(val isLocationAvailable: Boolean)

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
    open fun onLocationAvailability(availability: LocationAvailability) {}
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context.applicationContext)
    fun getSettingsClient(context: Context) = SettingsClient(context.applicationContext)
}

private fun Context.locationManager() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

/** The enabled platform providers, the one that suits the priority first. */
private fun LocationManager.providersFor(priority: Int): List<String> {
    val order = when (priority) {
        Priority.PRIORITY_HIGH_ACCURACY -> listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        Priority.PRIORITY_PASSIVE -> listOf(LocationManager.PASSIVE_PROVIDER)
        else -> listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
    }
    return order.filter { it in allProviders && isProviderEnabled(it) }
}

class SettingsClient internal constructor(private val context: Context) {
    /** Satisfied when the GPS or the network provider is on; otherwise the user could turn one on. */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        val manager = context.locationManager()
        val enabled = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .any { it in manager.allProviders && manager.isProviderEnabled(it) }
        return if (enabled) Tasks.forResult(LocationSettingsResponse())
        else Tasks.forException(ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Localisation désactivée")))
    }
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(private val context: Context) {
    private val manager = context.locationManager()
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /** The newest position that any provider holds, or null; a failure without a location permission. */
    val lastLocation: Task<Location>
        get() = try {
            // The platform refuses without permission; Robolectric's LocationManager does not check
            if (listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .none { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
                throw SecurityException("Permission de localisation non accordée")
            }
            Tasks.forResult(manager.allProviders.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })
        } catch (e: SecurityException) {
            Tasks.forException(e)
        }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        removeLocationUpdates(callback)
        val providers = manager.providersFor(request.priority)
        if (providers.isEmpty()) {
            Handler(looper).post { callback.onLocationAvailability(LocationAvailability(false)) }
            return Tasks.forResult(null)
        }
        val listener = LocationListener { location -> callback.onLocationResult(LocationResult(listOf(location))) }
        providers.forEach { manager.requestLocationUpdates(it, request.intervalMillis, request.minUpdateDistanceMeters, listener, looper) }
        listeners[callback] = listener
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    /** A fresh position from the provider that suits the priority; null when none can give one. */
    fun getCurrentLocation(priority: Int, token: CancellationToken): Task<Location> {
        val source = TaskCompletionSource<Location>()
        val provider = manager.providersFor(priority).firstOrNull() ?: return Tasks.forResult(null)
        val signal = CancellationSignal()
        token.onCanceledRequested { signal.cancel() }
        try {
            LocationManagerCompat.getCurrentLocation(manager, provider, signal, ContextCompat.getMainExecutor(context)) { location ->
                source.trySetResult(location)
            }
        } catch (e: SecurityException) {
            source.trySetException(e)
        }
        return source.task
    }
}
