package net.jaldador.app.ui.screens

import android.util.Log
import java.util.Calendar
import java.util.Date
import net.jaldador.app.models.AlertStatus
import net.jaldador.app.services.AlertStatusService
import net.jaldador.app.services.AuthService
import net.jaldador.app.services.LocationService

// Envoie l'alerte, démarre le suivi de statut et signale le succès ou l'erreur
private suspend fun performAlertSend(
    locationService: LocationService,
    authService: AuthService,
    alertStatusService: AlertStatusService,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    try {
        // Vérifier la fraîcheur et la précision de la position
        val currentLocation = locationService.lastLocation.value
        val locationIsFresh = locationService.isLocationFresh()
        // Coordinates count as usable only if the fix is fresh, present and accurate to 100 m or
        // better. A fresh fix at 150 m is treated the same as no fix.
        val hasRealGPS = locationIsFresh && currentLocation != null && currentLocation.accuracy <= 100f
        
        // A stale fix is still kept in currentLocation. It is not sent to the API, but it is
        // reused below as a fallback for the stored alert status.
        if (!locationIsFresh && currentLocation != null) {
            Log.d("AlertScreen", "⚠️ Position REJETÉE car trop ancienne: âge=${locationService.getLocationAge()/1000}s (> 30s)")
        }

        // 🔍 LOG pour vérifier la position avant l'envoi
        Log.d("AlertScreen", "🔍 Vérification localisation finale:")
        Log.d("AlertScreen", "   Position disponible: ${currentLocation != null}")
        if (currentLocation != null) {
            Log.d("AlertScreen", "   Précision: ${currentLocation.accuracy}m")
            Log.d("AlertScreen", "   Age: ${(System.currentTimeMillis() - currentLocation.time) / 1000}s")
        }
        Log.d("AlertScreen", "   GPS valide ET frais: $hasRealGPS")
        
        if (hasRealGPS) {
            Log.d("AlertScreen", "📍 Envoi avec GPS FRAIS: lat=${currentLocation!!.latitude}, lon=${currentLocation.longitude}")
        } else {
            Log.d("AlertScreen", "📍 Envoi SANS position GPS - sera mise à jour progressivement")
        }
        
        // Log des coordonnées connues avant l'appel
        val sendLatitude = currentLocation?.latitude
        // These values come from the last known position whether or not it is fresh. They feed the
        // log and the fallback coordinates below, not the API call.
        val sendLongitude = currentLocation?.longitude
        Log.d("AlertScreen", "📡 Appel API sendAlert avec coordonnées: lat=$sendLatitude, lon=$sendLongitude")
        
        // Appel API : coordonnées envoyées uniquement si le GPS est valide et frais
        val result = authService.sendAlert(
            latitude = if (hasRealGPS) currentLocation?.latitude else null,
            longitude = if (hasRealGPS) currentLocation?.longitude else null
        )
        
        // Traiter la réponse et démarrer le monitoring de statut
        val response = result as Map<*, *>
        Log.d("AlertScreen", "📬 Réponse reçue: $response")
        
        // A non-Map result fails the cast above and lands in the catch block as a generic error. A
        // Map without a "data" map skips monitoring entirely but still reaches onSuccess.
        val data = response["data"] as? Map<*, *>
        if (data != null) {
            // Marquer le moment d'envoi avant le reste du traitement
            alertStatusService.setLocalSentTime()

            // Récupérer l'identifiant de l'alerte depuis les champs possibles
            val alertId = data["alert_id"]?.toString() 
                ?: data["id"]?.toString()
                ?: data["alert"]?.toString()
                ?: System.currentTimeMillis().toString()
            
            // The identifier falls back to the current timestamp, so it is empty only if a server
            // field stringifies to an empty string.
            Log.d("AlertScreen", "🆔 Alert ID récupéré: '$alertId' depuis data: $data")
            val status = data["status"]?.toString() ?: "lancé"
            val coordinates = data["coordinates"] as? Map<*, *>
            
            // Coordonnées du serveur, sinon celles de la dernière position connue
            val latitude = coordinates?.get("latitude")?.toString()?.toDoubleOrNull() 
                ?: sendLatitude
            // Server coordinates win over local ones. If both are missing, the status stores 0.0
            // for each.
            val longitude = coordinates?.get("longitude")?.toString()?.toDoubleOrNull()
                ?: sendLongitude

            // Créer un AlertStatus initial
            val initialAlertStatus = AlertStatus(
                id = alertId,
                status = status,
                createdAt = Date(),
                updatedAt = Date(),
                acknowledgedAt = null,
                latitude = latitude ?: 0.0,
                longitude = longitude ?: 0.0,
                statusInfo = alertStatusService.getStatusInfo(status),
                duration = AlertStatus.Duration(0, 0.0, "à l'instant")
            )

            // The current alert must be set before monitoring starts, so the monitor has an alert
            // to track from its first poll.
            alertStatusService.setCurrentAlert(initialAlertStatus)
            alertStatusService.startStatusMonitoring()
            
            // 🎯 MISE À JOUR DE LOCALISATION:
            // - Si GPS frais avec coordonnées non nulles, ou pas d'identifiant -> pas de mise à jour progressive
            // - Sinon -> démarrer la mise à jour progressive
            val needsProgressiveUpdate = !(hasRealGPS && 
                (latitude != 0.0 || longitude != 0.0)) && alertId.isNotEmpty()
            
            // With a fresh fix and lat=0.0, lon=0.0, both zero means no usable position, so an
            // update still starts. Without a fresh fix, an update always starts when the
            // identifier is non-empty.
            Log.d("AlertScreen", "📍 Besoin de mise à jour GPS: $needsProgressiveUpdate (hasGPS=$hasRealGPS, lat=$latitude, lon=$longitude, alertId='$alertId')")
            
            if (needsProgressiveUpdate) {
                Log.d("AlertScreen", "🔄 Démarrage de la mise à jour progressive de la position pour alerte $alertId")
                alertStatusService.startLocationUpdateForAlert(alertId, locationService)
            } else {
                Log.d("AlertScreen", "✅ Position GPS valide, pas besoin de mise à jour progressive")
            }
        }

        // Succès : afficher la notification
        Log.d("AlertScreen", "🎉 SUCCÈS ALERTE - Affichage de la notification")
        // This call is inside the try block, so an exception thrown by onSuccess itself is
        // reported through onError.
        onSuccess()
        
    } catch (e: Exception) {
        val errorMessage = e.message ?: "Erreur inconnue"
        Log.e("AlertScreen", "❌ ERREUR DÉTECTÉE: $errorMessage", e)
        Log.e("AlertScreen", "   Type d'exception: ${e.javaClass.simpleName}")
        Log.e("AlertScreen", "   Stack trace: ", e)
        
        // Choisir le message affiché selon le contenu de l'erreur
        val displayMessage = when {
            // ✅ Erreur d'abonnement explicite
            errorMessage.contains("Votre abonnement") -> {
                "🔒 Restriction d'abonnement\n\n" + errorMessage + "\n\nContactez le support pour plus d'informations."
            }
            // ✅ Abonnement expiré
            errorMessage.contains("abonnement") && errorMessage.contains("expiré") -> {
                "⏰ Abonnement expiré\n\n" + errorMessage + "\n\nRenouvelez votre abonnement pour continuer à utiliser JaldaDor."
            }
            // ✅ Compte inactif
            errorMessage.contains("compte") && errorMessage.contains("inactif") -> {
                "❌ Compte inactif\n\n" + errorMessage + "\n\nVeuillez contacter le support pour réactiver votre compte."
            }
            // ✅ Zone géographique non couverte
            errorMessage.contains("Côte d'Ivoire") -> {
                "🌍 Zone géographique non couverte\n\n" + errorMessage + "\n\nUpgradez vers un abonnement Premium pour une couverture internationale."
            }
            // ✅ Limitation d'abonnement (ex: "Votre abonnement Standard ne permet que...")
            errorMessage.contains("Standard") && errorMessage.contains("permet") -> {
                "📦 Limitation d'abonnement\n\n" + errorMessage + "\n\nUpgradez votre abonnement pour accéder à cette fonctionnalité."
            }
            // Erreurs réseau (Vérifier AVANT les codes HTTP)
            else -> when {
                // In this when block the first match wins. Network wording is tested before HTTP
                // codes, so a message containing both is shown as a connection error. The codes
                // are plain substring matches and can also match inside longer numbers.
                errorMessage.contains("network") || errorMessage.contains("internet") -> {
                    "🌐 Erreur de connexion\n\nVérifiez votre connexion internet et réessayez.\n\nDétails: " + errorMessage
                }
                // Erreurs d'authentification
                errorMessage.contains("401") || errorMessage.contains("403") -> {
                    "🔑 Session expirée\n\nVeuillez vous reconnecter à votre compte.\n\nDétails: " + errorMessage
                }
                // Erreurs de validation ou abonnement invalide
                errorMessage.contains("400") -> {
                    "⚠️ Demande invalide\n\n" + errorMessage + "\n\nVérifiez vos informations et réessayez.\n\nSi le problème persiste, votre abonnement n'est peut-être pas actif."
                }
                // Erreurs serveur
                errorMessage.contains("500") -> {
                    "🔧 Erreur serveur\n\nNos serveurs rencontrent un problème temporaire.\n\nVeuillez réessayer dans quelques instants."
                }
                else -> {
                    // Erreur générique
                    "❌ Erreur lors de l'envoi\n\n" + errorMessage + "\n\nSi le problème persiste, contactez le support."
                }
            }
        }
        
        // onError runs only here, with a message built from the exception text or "Erreur
        // inconnue" when the exception has no message.
        onError(displayMessage)
    }
}

/**
 * Fonction simple pour obtenir la salutation selon l'heure
 */
private fun getGreeting(): String {
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    // Hours 0 to 4 fall into else and get "Bonsoir". Hours 5 to 17 get "Bonjour".
    return when (hour) {
        in 5..11 -> "Bonjour"
        in 12..17 -> "Bonjour"
        in 18..23 -> "Bonsoir"
        else -> "Bonsoir"
    }
}
