package net.jaldador.app.ui.screens

import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import net.jaldador.app.models.AlertStatus
import net.jaldador.app.services.AlertStatusService
import net.jaldador.app.services.AuthService
import net.jaldador.app.services.LocationService
import net.jaldador.app.services.LocationStatus
import net.jaldador.app.services.NetworkService
import net.jaldador.app.services.SubscriptionService

private fun handleLocationPermissionsResult(
    locationService: LocationService,
    activeAlert: MutableState<AlertType?>,
    permissions: Map<String, Boolean>
) {
    // A permission missing from the result map counts as not granted, as does a false value.
    val fineLocationGranted = permissions[android.Manifest.permission.ACCESS_FINE_LOCATION] == true
    val coarseLocationGranted = permissions[android.Manifest.permission.ACCESS_COARSE_LOCATION] == true

    // Either grant is enough to start location; only when both are refused does the
    // location-required alert show.
    if (fineLocationGranted || coarseLocationGranted) {
        Log.d("AlertScreen", "📍 Location permissions granted")
        // Permission state is recorded before services start, so the start sees the grant.
        locationService.onPermissionsGranted()
        locationService.startLocationServices()
    } else {
        activeAlert.value = AlertType.LOCATION_REQUIRED
    }
}


@Composable
private fun ObserveLocationLifecycle(
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    locationService: LocationService,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) {
    // Keyed on the lifecycle owner: a new owner disposes the old observer before a new one is
    // registered, so resume events are never handled twice.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                Log.d("AlertScreen", "📍 Retour sur AlertScreen - Rafraîchissement de la localisation")
                locationService.refreshOnAppResume()

                // Checked on every resume, so the permission prompt comes back each time the
                // screen returns while access is still missing.
                if (!locationService.hasLocationPermission()) {
                    Log.d("AlertScreen", "📍 Pas de permissions - Demande automatique")
                    locationPermissionLauncher.launch(
                        arrayOf(
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                }
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}

// Alert button action: sends the alert and mirrors its error, success and loading callbacks into the screen state
private fun onSendAlertClick(
    authService: AuthService,
    locationService: LocationService,
    alertStatusService: AlertStatusService,
    subscriptionService: SubscriptionService,
    networkService: NetworkService,
    errorMessage: MutableState<String>,
    activeAlert: MutableState<AlertType?>,
    showAlertSentNotification: MutableState<Boolean>,
    isSendingAlert: MutableState<Boolean>
) {
    sendAlert(
        authService,
        locationService,
        alertStatusService,
        subscriptionService,
        networkService,
        { message: String ->
            errorMessage.value = message
            // Setting the alert type after the message means the error alert opens with its text
            // already in place.
            activeAlert.value = AlertType.ERROR
        },
        {
            showAlertSentNotification.value = true
        },
        { loading: Boolean ->
            isSendingAlert.value = loading
        }
    )
}

private fun handleLocationStatus(
    locationService: LocationService,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    locationStatus: State<LocationStatus>,
    setActiveAlert: (AlertType?) -> Unit
) {
    val status = locationStatus.value
    when (status) {
        LocationStatus.DENIED -> {
            // A denial shows the alert only when the service allows it, so the alert is not forced
            // on every status change.
            if (locationService.shouldShowLocationRequiredAlert()) {
                setActiveAlert(AlertType.LOCATION_REQUIRED)
            }
        }

        LocationStatus.FAILED -> {
            // A failure with permission still held is retried silently; without permission it
            // falls back to the denial handling.
            if (locationService.hasLocationPermission()) {
                Log.d("AlertScreen", "📍 Redémarrage des services de localisation")
                locationService.startLocationServices()
            } else if (locationService.shouldShowLocationRequiredAlert()) {
                setActiveAlert(AlertType.LOCATION_REQUIRED)
            }
        }

        // All granted and available states, coarse-only included, map to the same informational
        // alert.
        LocationStatus.AUTHORIZED,
        LocationStatus.AUTHORIZED_ALWAYS,
        LocationStatus.AUTHORIZED_WHEN_IN_USE,
        LocationStatus.COARSE_ONLY,
        LocationStatus.AVAILABLE -> {
            setActiveAlert(AlertType.LOCATION_INFO)
        }

        else -> {
            // Any other status, such as one not yet settled, triggers a restart plus a single fix
            // request if permitted, otherwise a direct permission prompt.
            if (locationService.hasLocationPermission()) {
                Log.d("AlertScreen", "📍 Redémarrage des services de localisation")
                locationService.startLocationServices()
                locationService.requestSingleLocation()
            } else {
                Log.d("AlertScreen", "📍 Demande directe de permissions GPS")
                locationPermissionLauncher.launch(
                    arrayOf(
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            }
        }
    }
}

private fun getStatusIcon(status: String): ImageVector {
    // Matching is case-insensitive and accepts accented and unaccented spellings; unknown statuses
    // get the clock icon.
    return when (status.lowercase()) {
        "lancé", "lancer" -> Icons.Default.Send
        "en cours", "en_cours" -> Icons.Default.Warning
        "terminé", "cloture", "clôturé" -> Icons.Default.CheckCircle
        else -> Icons.Default.AccessTime
    }
}

private fun getStatusColor(alertStatus: AlertStatus?): Color {
    // Null status and unknown color names both fall back to the same grey.
    if (alertStatus == null) return Color(0xFF6B7280)
    return when (alertStatus.statusInfo.color.lowercase()) {
        "orange" -> Color(0xFFF59E0B)
        "green" -> Color(0xFF10B981)
        "red" -> Color(0xFFFF0000)
        "blue" -> Color(0xFF007AFF)
        else -> Color(0xFF6B7280)
    }
}

private fun getStatusLabel(alertStatus: AlertStatus?): String {
    // Falls back to "Alerte" when the status or its label is null.
    return alertStatus?.statusInfo?.label ?: "Alerte"
}
