package net.jaldador.app.ui.screens

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.jaldador.app.services.AlertStatusService
import net.jaldador.app.services.AuthService
import net.jaldador.app.services.LocationService
import net.jaldador.app.services.NetworkService
import net.jaldador.app.services.SubscriptionService

private fun formatTime(date: Date): String {
    return try {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; the device locale
        // only affects digits, the pattern stays 24-hour.
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        format.format(date)
    } catch (e: Exception) {
        "--:--"
    }
}

/**
 * Temps écoulé depuis l'envoi, ou depuis le changement de statut pour une alerte terminée ou clôturée
 */
private fun getTimeAgo(sentTime: Date, statusChangeTime: Date?, status: String): String {
    return try {
        // Ended alerts count from their status change when that time is known, else from the send
        // time.
        val referenceDate = when (status) {
            "terminé", "cloture", "clôturé" -> statusChangeTime ?: sentTime
            else -> sentTime
        }
        val now = System.currentTimeMillis()
        // A reference time in the future gives a negative diff, which falls into the "À l'instant"
        // case.
        val diff = now - referenceDate.time
        val seconds = diff / 1000
        val minutes = diff / 60000
        val hours = diff / 3600000
        // Each unit truncates: 90 000 ms gives 1 min, 7 199 999 ms gives 1 h.
        val days = diff / 86400000
        when {
            seconds < 5 -> "À l'instant"
            seconds < 60 -> "Il y a ${seconds}s"
            minutes < 60 -> "Il y a ${minutes}min"
            hours < 24 -> "Il y a ${hours}h"
            else -> "Il y a ${days}j"
        }
    } catch (e: Exception) {
        "Récemment"
    }
}

private fun sendAlert(
    authService: AuthService,
    locationService: LocationService,
    alertStatusService: AlertStatusService,
    subscriptionService: SubscriptionService,
    networkService: NetworkService,
    onError: (String) -> Unit,
    onSuccess: () -> Unit,
    onLoadingChanged: (Boolean) -> Unit
) {
    Log.d("AlertScreen", "🚨 Envoi d'alerte initié")
    
    // 🔒 VÉRIFICATION ABONNEMENT
    val subscriptionStatus = subscriptionService.subscriptionStatus.value
    
    Log.d("AlertScreen", "🔍 Vérification abonnement:")
    Log.d("AlertScreen", "   Statut existe: ${subscriptionStatus != null}")
    if (subscriptionStatus != null) {
        Log.d("AlertScreen", "   Peut envoyer: ${subscriptionStatus.permissions.canSendAlerts}")
        Log.d("AlertScreen", "   Abonnement valide: ${subscriptionStatus.subscription.valid}")
        Log.d("AlertScreen", "   Message: ${subscriptionStatus.userMessage}")
    }
    
    when {
        subscriptionStatus == null -> {
            Log.w("AlertScreen", "⚠️ Pas de statut d'abonnement - Vérification forcée")
            onError("🔍 Vérification d'abonnement en cours...\n\nVeuillez patienter puis réessayer.")
            // Forcer une vérification
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    subscriptionService.checkSubscription()
                } catch (e: Exception) {
                    Log.e("AlertScreen", "❌ Erreur vérification abonnement: ${e.message}")
                }
            }
            return
        }
        // Order matters: the permission check runs before the renewal check, so a blocked account
        // shows its restriction text rather than the expiry message.
        !subscriptionStatus.permissions.canSendAlerts -> {
            val message = if (subscriptionStatus.permissions.alertRestriction != null) {
                "🚫 Alerte bloquée\n\n${subscriptionStatus.permissions.alertRestriction}\n\n${subscriptionStatus.userMessage}"
            } else {
                "🚫 Alerte non autorisée\n\n${subscriptionStatus.userMessage}"
            }
            onError(message)
            return
        }
        subscriptionStatus.needsRenewal -> {
            onError("🔒 Abonnement expiré\n\n${subscriptionStatus.userMessage}\n\nRenouvelez votre abonnement pour envoyer des alertes.")
            return
        }
        // Expiring soon only logs; the send carries on to the in-progress check below.
        subscriptionStatus.isExpiringSoon -> {
            // Avertissement mais pas de blocage
            Log.d("AlertScreen", "⚠️ Abonnement expire bientôt: ${subscriptionStatus.userMessage}")
        }
    }
    
    val currentAlert = alertStatusService.alertStatus.value
    
    Log.d("AlertScreen", "🔍 Vérification alerte existante:")
    Log.d("AlertScreen", "   Alerte existe: ${currentAlert != null}")
    if (currentAlert != null) {
        Log.d("AlertScreen", "   Statut: ${currentAlert.status}")
        Log.d("AlertScreen", "   En cours: ${currentAlert.isInProgress}")
    }
    
    // Vérifier si une alerte est vraiment en cours
    if (currentAlert != null && 
        (currentAlert.status == "lancer" || 
         currentAlert.status == "lancé" || 
         currentAlert.status == "en cours" ||
         currentAlert.status == "en_cours")) {
        
        val message = "Une alerte est déjà en cours. Veuillez attendre qu'elle soit traitée avant d'en envoyer une nouvelle."
        onError(message)
        return
    }
    
    // ═══════════════════════════════════════════════════════════════
    // Attendre une position GPS fraîche
    // ═══════════════════════════════════════════════════════════════
    
    onLoadingChanged(true)
    
    // 🔥 FORCER la réinitialisation pour démarrer un nouvelle capture GPS
    if (locationService.isAuthorized.value) {
        Log.d("AlertScreen", "🔄 FORCE NOUVELLE ACQUISITION GPS (invalidation cache)")
        locationService.requestFreshLocation()
    } else {
        Log.d("AlertScreen", "⚠️ Localisation non autorisée, envoi sans GPS")
    }
    
    // Attendre une position fraîche (max 15 secondes)
    kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
        waitForFreshLocationAndSend(
            locationService = locationService,
            authService = authService,
            alertStatusService = alertStatusService,
            onSuccess = {
                onLoadingChanged(false)
                onSuccess()
            },
            onError = { error ->
                onLoadingChanged(false)
                onError(error)
            }
        )
    }
}

/**
 * Attendre une position GPS fraîche avant d'envoyer l'alerte
 */
private suspend fun waitForFreshLocationAndSend(
    locationService: LocationService,
    authService: AuthService,
    alertStatusService: AlertStatusService,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    val startTime = System.currentTimeMillis()
    val timeout = 15_000L // 15 secondes max
    
    Log.d("AlertScreen", "⏳ Attente position GPS fraîche (max 15s)...")
    
    // Attendre que la position soit fraîche ET contienne un accuracy
    while (System.currentTimeMillis() - startTime < timeout) {
        if (locationService.isLocationFresh) {
            val location = locationService.lastLocation.value
            if (location != null && location.accuracy > 0f && location.accuracy <= 100f) {
                val age = locationService.getLocationAge()
                Log.d("AlertScreen", "✅ Position GPS FRAÎCHE obtenue: âge=${age/1000}s, précision=${location.accuracy}m")
                break
            }
        }
        delay(500) // Vérifier toutes les 500ms
    }
    
    // Vérifier si on a une position fraîche
    val finalAge = locationService.getLocationAge()
    // Age thresholds only choose a log line; the alert is sent in all three cases, with or without
    // a usable position.
    when {
        finalAge < 30_000 -> {
            Log.d("AlertScreen", "✅ Position VALIDE: âge=${finalAge/1000}s")
        }
        // Long.MAX_VALUE is the age for no position at all; it is tested after the 30 s check,
        // which it can never satisfy.
        finalAge == Long.MAX_VALUE -> {
            Log.d("AlertScreen", "⚠️ Aucune position GPS disponible")
        }
        else -> {
            Log.d("AlertScreen", "⚠️ Position GPS OBSOLÈTE: âge=${finalAge/1000}s (> 30s)")
        }
    }
    
    // Envoyer l'alerte (avec ou sans GPS fraîche)
    performAlertSend(
        locationService = locationService,
        authService = authService,
        alertStatusService = alertStatusService,
        onSuccess = onSuccess,
        onError = onError
    )
}
