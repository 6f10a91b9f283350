/*
 * Background refresh helpers for the alert screen: one sends the device position for an
 * in-progress alert that has no coordinates, and the other rechecks the subscription. Both launch
 * in GlobalScope, so leaving the screen does not cancel the work.
 */
package net.jaldador.app.ui.screens

import android.location.Location
import android.util.Log
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.jaldador.app.models.AlertStatus
import net.jaldador.app.services.AlertStatusService
import net.jaldador.app.services.AuthService
import net.jaldador.app.services.LocationService
import net.jaldador.app.services.SubscriptionService

// Refreshes the alert status and, for an alert in progress without coordinates, sends the current position
@OptIn(DelicateCoroutinesApi::class)
private fun checkExistingAlertLocation(alertStatusService: AlertStatusService, locationService: LocationService, authService: AuthService) {
    GlobalScope.launch {
        alertStatusService.checkAlertStatus()
        // Waits a second so the refresh has time to update alertStatus before it is read.
        delay(1000L)
        val currentAlert: AlertStatus? = alertStatusService.alertStatus.value
        if (currentAlert == null || !currentAlert.isInProgress) {
            return@launch
        }
        // Only 0.0 for both values counts as missing, so latitude 0.0 with longitude 2.35 still
        // counts as valid.
        val hasValidGps = currentAlert.latitude != 0.0 || currentAlert.longitude != 0.0
        if (hasValidGps) {
            Log.d("AlertScreen", "✅ Alerte existante avec GPS valide: " + currentAlert.latitude + ", " + currentAlert.longitude)
            return@launch
        }
        Log.d("AlertScreen", "🔄 Alerte existante sans GPS détectée (" + currentAlert.id + ")")
        val currentLocation: Location? = locationService.lastLocation.value
        // A missing fix, or accuracy worse than 100 m, hands the alert over to progressive updates
        // instead of sending a rough position.
        if (currentLocation == null || !(currentLocation.accuracy <= 100.0f)) {
            Log.d("AlertScreen", "⏳ GPS pas encore disponible, démarrage de la mise à jour progressive")
            alertStatusService.startLocationUpdateForAlert(currentAlert.id, locationService)
            return@launch
        }
        Log.d("AlertScreen", "📍 Position GPS disponible, mise à jour via API")
        try {
            // For example, "42.0" becomes "42" before it goes to the API.
            val cleanAlertId = currentAlert.id.replace(".0", "").replace(".", "")
            Log.d("AlertScreen", "📍 Mise à jour de l'alerte ID: " + cleanAlertId)
            val response = authService.updateAlertLocation(cleanAlertId, currentLocation.latitude, currentLocation.longitude)
            Log.d("AlertScreen", "✅ Position mise à jour avec succès: " + response)
            // Refreshes again so that alertStatus shows the coordinates just sent.
            alertStatusService.checkAlertStatus()
        } catch (e: Exception) {
            Log.e("AlertScreen", "❌ Erreur lors de la mise à jour de position: " + e.message)
            // A failed API call falls back to the same progressive updates as a missing fix.
            alertStatusService.startLocationUpdateForAlert(currentAlert.id, locationService)
        }
    }
}

@OptIn(DelicateCoroutinesApi::class)
private fun refreshSubscription(subscriptionService: SubscriptionService) {
    GlobalScope.launch {
        subscriptionService.checkSubscription()
    }
}
