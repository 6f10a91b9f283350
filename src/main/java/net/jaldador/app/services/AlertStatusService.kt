/*
 * Keeps one process-wide view of the user's current alert. While an alert is in progress it polls
 * the backend through APIService every 5 seconds, turns the returned map into an AlertStatus, and
 * publishes it with loading and visibility flags as StateFlows. Each check reads the token from
 * AuthService, drops the alert when the response has none or the alert is at least 24 hours old,
 * and stops polling once the alert counts as completed. Send and status-change times are kept per
 * alert id in SharedPreferences, so the elapsed-time text carries across checks. A separate job
 * retries every 10 seconds, up to 30 times, to push one accurate enough device position for an
 * alert.
 */
package net.jaldador.app.services

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.jaldador.app.models.AlertStatus
import okhttp3.OkHttpClient

/**
 * Service pour gérer et suivre le statut des alertes depuis l'API distante
 */
class AlertStatusService private constructor(private val context: Context) {
    private val baseURL = "https://backend.example/m2/api/"
    private val gson = Gson()
    
    // Client HTTP pour les appels API
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    
    // État de l'alerte actuelle
    private val _alertStatus = MutableStateFlow<AlertStatus?>(null)
    /**
     * Null means there is no alert to show. It is set by each successful check, by setCurrentAlert
     * and by the location job. It is cleared by hideAlert, or when a check finds no alert or one
     * that is at least 24 hours old.
     */
    val alertStatus: StateFlow<AlertStatus?> = _alertStatus.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    /**
     * True while a checkAlertStatus request is in flight, and reset in its finally block.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    private val _showAlert = MutableStateFlow(false)
    /**
     * Set to true whenever a check publishes an alert or setCurrentAlert is called. Only hideAlert
     * sets it back to false, so a check that clears the alert leaves this flag unchanged.
     */
    val showAlert: StateFlow<Boolean> = _showAlert.asStateFlow()
    
    // Job de surveillance périodique
    private var statusCheckJob: Job? = null
    /**
     * Runs the polling loop and the location loop on the IO dispatcher. The SupervisorJob keeps
     * one failing child from cancelling the other.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Job de mise à jour automatique de position
    private var locationUpdateJob: Job? = null
    private var currentAlertIdForLocationUpdate: String? = null
    /**
     * Counts the 10-second ticks of the current location job. It is reset to 0 by
     * stopLocationUpdateJob, which also runs before every new job starts.
     */
    private var locationUpdateAttempts = 0
    private val MAX_LOCATION_UPDATE_ATTEMPTS = 30 // 5 minutes avec un intervalle de 10s
    
    // Timestamps locaux pour les calculs de temps
    private var localSentTime: Date? = null
    /**
     * These fields are set by setLocalSentTime, setLocalStatusChangeTime and setCurrentAlert, and
     * cleared by resetLocalTimestamps. Checks take their times from the SharedPreferences copies,
     * not from these fields.
     */
    private var localStatusChangeTime: Date? = null
    
    companion object {
        /**
         * Volatile, so a thread that skips the lock still sees an instance that another thread has
         * fully published.
         */
        @Volatile
        private var INSTANCE: AlertStatusService? = null
        
        /**
         * Double-checked locking. The unlocked read avoids locking once the instance exists, and
         * the second read inside synchronized stops two threads that both saw null from building
         * two services. Only the application context is stored, so the singleton never holds on to
         * the component that called first. The context passed by later calls is ignored.
         */
        fun getInstance(context: Context): AlertStatusService {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AlertStatusService(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
    
    /**
     * Démarre la surveillance périodique du statut toutes les 5 secondes
     * Surveillance démarrée seulement s'il y a une alerte en cours
     */
    fun startStatusMonitoring() {
        // Cancels any earlier loop first, so repeated calls leave at most one tracked polling job.
        stopStatusMonitoring()
        
        // Needs _alertStatus to already hold an in-progress alert, for example from
        // setCurrentAlert or an earlier check. With no such alert nothing is scheduled, although a
        // later check that finds an in-progress alert starts the loop itself.
        if (_alertStatus.value?.isInProgress == true) {
            Log.d("AlertStatusService", "🚨 Service de surveillance d'alerte démarré - Vérification toutes les 5s")
            statusCheckJob = serviceScope.launch {
                while (isActive) {
                    // Waits before the first check, so the first request goes out 5 seconds after
                    // start. The loop ends when stopStatusMonitoring cancels the job, including
                    // when a check inside the loop finds the alert finished.
                    delay(5000) // 5 secondes
                    checkAlertStatus()
                }
            }
        } else {
            Log.d("AlertStatusService", "🚨 Pas d'alerte en cours, surveillance non démarrée")
        }
    }
    
    /**
     * Arrête la surveillance périodique
     */
    fun stopStatusMonitoring() {
        // Cancelling a job that has already finished does nothing. Clearing the reference makes
        // the statusCheckJob?.isActive test in updateCurrentAlertFromCheck see no running loop.
        statusCheckJob?.cancel()
        statusCheckJob = null
        Log.d("AlertStatusService", "🛑 Service de surveillance d'alerte arrêté")
    }
    
    /**
     * Récupère le statut de l'alerte depuis l'API
     */
    suspend fun fetchAlertStatus(token: String) {
        checkAlertStatus()
    }
    
    /**
     * Vérifie le statut de l'alerte via l'API
     */
    suspend fun checkAlertStatus() {
        // The token is read again on every tick. While none is available, each tick returns early
        // without touching any state, but the loop keeps running.
        val authService = AuthService.getInstance(context)
        val token = authService.getCurrentToken()
        
        if (token == null) {
            Log.d("AlertStatusService", "❌ Pas de token pour vérifier le statut")
            return
        }
        
        // The loading flag is written on the main thread, the same thread on which
        // updateCurrentAlertFromCheck writes the alert state.
        withContext(Dispatchers.Main) {
            _isLoading.value = true
        }
        
        try {
            val response = APIService.getInstance().checkAlertStatus(token)
            
            // Traitement de la réponse via la méthode updateCurrentAlertFromCheck
            updateCurrentAlertFromCheck(response)
            
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the polling job ends the loop, instead of being logged
            // and swallowed by the generic catch below.
            throw e
        } catch (e: Exception) {
            // Network or parsing failures are only logged. The previous alert stays published and
            // the next tick tries again.
            Log.e("AlertStatusService", "❌ Erreur lors de la vérification du statut: $e")
        } finally {
            // Runs after both success and failure, so a failed request does not leave isLoading
            // stuck at true.
            withContext(Dispatchers.Main) {
                _isLoading.value = false
            }
        }
    }
    
    /**
     * Utilise les données de la réponse de vérification pour mettre à jour l'alerte
     */
    private suspend fun updateCurrentAlertFromCheck(response: Map<String, Any>) {
        // The whole update runs on the main thread, so the StateFlow writes and the job
        // bookkeeping here happen as one sequence.
        withContext(Dispatchers.Main) {
            // as? Map only checks that the value is a Map at runtime; key and value types are not
            // verified. That is why each field below is read through toString or another as?.
            val data = response["data"] as? Map<String, Any>
            
            // A missing data object, has_alert being false or a missing alert object all clear the
            // alert and stop polling. A has_alert that is absent or not a Boolean counts as false.
            if (data == null) {
                _alertStatus.value = null
                stopStatusMonitoring()
                return@withContext
            }
            
            val hasAlert = data["has_alert"] as? Boolean ?: false
            if (!hasAlert) {
                _alertStatus.value = null
                stopStatusMonitoring()
                return@withContext
            }
            
            val alertData = data["alert"] as? Map<String, Any>
            if (alertData == null) {
                _alertStatus.value = null
                stopStatusMonitoring()
                return@withContext
            }
            
            // A missing id, status, creation date or coordinate, or a coordinate that is not a
            // number, returns early without changing anything. The previous alert stays published
            // and polling continues.
            val id = alertData["id"]?.toString() ?: return@withContext
            val status = alertData["status"]?.toString() ?: return@withContext
            val dateCreation = alertData["date_creation"]?.toString() ?: return@withContext
            
            val coordinates = alertData["coordinates"] as? Map<String, Any>
            // Coordinates are read through toString, so both a JSON number and a numeric string
            // work: 48.85 and "48.85" both give 48.85.
            val latitudeStr = coordinates?.get("latitude")?.toString() ?: return@withContext
            val longitudeStr = coordinates?.get("longitude")?.toString() ?: return@withContext
            
            val latitude = latitudeStr.toDoubleOrNull() ?: return@withContext
            val longitude = longitudeStr.toDoubleOrNull() ?: return@withContext
            
            // An unparseable creation date falls back to now, which gives an age of 0 hours, so
            // the alert is kept.
            val alertCreationDate = parseDate(dateCreation) ?: Date()
            
            // Vérifier si l'alerte est trop ancienne (plus de 24h)
            val currentTime = System.currentTimeMillis()
            // Integer division truncates. An alert that is 23 h 59 min old gives 23 and is kept,
            // while one that is 24 h old gives 24 and is dropped. A creation date in the future
            // gives a negative age and is kept.
            val alertAgeInHours = (currentTime - alertCreationDate.time) / (1000 * 60 * 60)
            
            if (alertAgeInHours >= 24) {
                _alertStatus.value = null
                stopStatusMonitoring()
                return@withContext
            }
            
            // Récupérer les timestamps locaux sauvegardés
            val localTimestamps = loadLocalTimestamps(id)
            val currentAlert = _alertStatus.value
            
            // loadLocalTimestamps returns null unless a send time was saved, so the first check of
            // an alert id takes now as its send time. saveLocalTimestamps then stores that value
            // and later checks reuse it, so the elapsed text keeps counting from that first
            // sighting instead of restarting on each check.
            var finalLocalSentTime = localTimestamps?.first ?: Date()
            // A change time saved by an earlier check is reloaded here and kept until a new status
            // change replaces it.
            var finalLocalStatusChangeTime = localTimestamps?.second
            
            // Détecter les changements de statut pour une alerte existante
            if (currentAlert?.id == id && currentAlert.status != status) {
                Log.d("AlertStatusService", "🔄 CHANGEMENT DE STATUT DÉTECTÉ: ${currentAlert.status} → $status")
                finalLocalStatusChangeTime = Date()
            }
            
            // Extraire les informations de statut depuis status_info si disponible
            val statusInfoData = alertData["status_info"] as? Map<String, Any>
            // The server's status_info wins field by field. Each missing label, description or
            // color falls back to the local table from getStatusInfo. nextStatus comes only from
            // the server and is null when absent.
            val statusInfo = if (statusInfoData != null) {
                AlertStatus.StatusInfo(
                    label = statusInfoData["label"]?.toString() ?: getStatusInfo(status).label,
                    description = statusInfoData["description"]?.toString() ?: getStatusInfo(status).description,
                    color = statusInfoData["color"]?.toString() ?: getStatusInfo(status).color,
                    nextStatus = statusInfoData["next_status"]?.toString()
                )
            } else {
                getStatusInfo(status)
            }
            
            // Calculer le temps écoulé avec les timestamps locaux
            val timeAgo = calculateTimeAgo(status, alertCreationDate, finalLocalSentTime, finalLocalStatusChangeTime)
            
            val alertStatus = AlertStatus(
                id = id,
                status = status,
                dateCreation = alertCreationDate,
                localSentTime = finalLocalSentTime,
                localStatusChangeTime = finalLocalStatusChangeTime,
                latitude = latitude,
                longitude = longitude,
                statusInfo = statusInfo,
                duration = timeAgo
            )
            
            // Publishing an alert also sets showAlert to true, so a check that runs after
            // hideAlert makes the alert visible again.
            _alertStatus.value = alertStatus
            _showAlert.value = true
            
            // Sauvegarder les timestamps locaux
            saveLocalTimestamps(alertStatus)
            
            // Arrêter la surveillance si l'alerte est terminée
            if (alertStatus.isCompleted) {
                Log.d("AlertStatusService", "✅ Alerte terminée - Arrêt de la surveillance")
                // Once the alert is completed, both loops stop. stopStatusMonitoring may cancel
                // the very job this check is running in, which ends that loop.
                stopStatusMonitoring()
                stopLocationUpdateJob()
            } else if (alertStatus.isInProgress && statusCheckJob?.isActive != true) {
                Log.d("AlertStatusService", "🚨 Alerte en cours - Démarrage de la surveillance")
                statusCheckJob?.cancel()
                statusCheckJob = serviceScope.launch {
                    while (isActive) {
                        delay(5000)
                        checkAlertStatus()
                    }
                }
            }
        }
    }
    
    /**
     * Ne récupère rien : renvoie toujours null
     */
    private suspend fun fetchStatusFromAPI(token: String, identifiant: String): AlertStatus? {
        return withContext(Dispatchers.IO) {
            null
        }
    }
    
    /**
     * Parse un objet JSON en AlertStatus
     */
    private fun parseAlertStatus(data: JsonObject): AlertStatus {
        val id = data.get("id").asString
        val status = data.get("status").asString
        val latitude = data.get("latitude").asDouble
        val longitude = data.get("longitude").asDouble
        val dateCreationString = data.get("date_creation").asString
        
        val dateCreation = parseDate(dateCreationString) ?: Date()
        
        // Gérer les timestamps locaux et leurs changements
        val existingAlert = _alertStatus.value
        val finalLocalSentTime: Date?
        val finalLocalStatusChangeTime: Date?
        
        if (existingAlert?.id == id) {
            // C'est la même alerte, conserver les sauvegardes si elles existent
            finalLocalSentTime = existingAlert.localSentTime ?: localSentTime
            
            // Vérifier si le statut a changé
            if (existingAlert.status != status) {
                Log.d("AlertStatusService", "🔄 CHANGEMENT DE STATUT DÉTECTÉ: ${existingAlert.status} → $status")
                finalLocalStatusChangeTime = Date()
                localStatusChangeTime = finalLocalStatusChangeTime
            } else {
                finalLocalStatusChangeTime = existingAlert.localStatusChangeTime ?: localStatusChangeTime
            }
        } else {
            // Nouvelle alerte, utiliser les timestamps sauvegardés s'ils existent
            finalLocalSentTime = localSentTime ?: Date() // Utiliser le timestamp sauvegardé ou maintenant
            finalLocalStatusChangeTime = when (status) {
                "terminé", "cloture", "clôturé" -> Date()
                else -> null
            }
        }
        
        val timeAgo = calculateTimeAgo(status, dateCreation, finalLocalSentTime, finalLocalStatusChangeTime)
        val statusInfo = getStatusInfo(status)
        
        return AlertStatus(
            id = id,
            status = status,
            dateCreation = dateCreation,
            localSentTime = finalLocalSentTime,
            localStatusChangeTime = finalLocalStatusChangeTime,
            latitude = latitude,
            longitude = longitude,
            statusInfo = statusInfo,
            duration = timeAgo
        )
    }
    
    /**
     * Calcule le temps écoulé depuis envoi local et changement local
     */
    private fun calculateTimeAgo(
        status: String,
        dateCreation: Date,
        localSentTime: Date?,
        localStatusChangeTime: Date?
    ): AlertStatus.Duration {
        // Déterminer la date de référence selon le statut (en minuscules, comme getStatusInfo)
        val referenceDate = when (status.lowercase()) {
            "terminé", "cloture", "clôturé" -> localStatusChangeTime ?: dateCreation
            else -> localSentTime ?: dateCreation
        }
        
        val now = Date()
        // The reference time is the local change time for terminal statuses and the local send
        // time otherwise, each falling back to the creation date. The status is lowercased, so
        // matching works like getStatusInfo.
        val diff = now.time - referenceDate.time
        
        // Milliseconds are truncated to whole seconds. A reference time in the future gives a
        // negative count, which lands in the first branch.
        val seconds = (diff / 1000).toInt()
        val minutes = seconds / 60.0
        
        // Example: 45 s gives "il y a 45s" and 300 s gives "il y a 5min". A diff of 3725000 ms
        // gives 3725 s and 62.08 min, so hours is 1 and the remainder is 2, giving "il y a
        // 1h2min". Exactly 7200 s leaves a remainder of 0 and gives "il y a 2h".
        val text = when {
            seconds < 5 -> "à l'instant"
            seconds < 60 -> "il y a ${seconds}s"
            minutes < 60 -> "il y a ${minutes.toInt()}min"
            else -> {
                val hours = (minutes / 60).toInt()
                val remainingMinutes = (minutes % 60).toInt()
                if (remainingMinutes > 0) "il y a ${hours}h${remainingMinutes}min" else "il y a ${hours}h"
            }
        }
        
        Log.d("AlertStatusService", "⏰ Calcul du temps:")
        Log.d("AlertStatusService", "   Status: $status")
        Log.d("AlertStatusService", "   Date référence: $referenceDate")
        Log.d("AlertStatusService", "   Maintenant: $now")
        Log.d("AlertStatusService", "   Résultat: $text")
        
        // seconds and minutes carry the unrounded values; only the formatted text is rounded down.
        return AlertStatus.Duration(
            seconds = seconds,
            minutes = minutes,
            formatted = text
        )
    }
    
    /**
     * Obtient les informations d'affichage pour un statut
     */
    fun getStatusInfo(status: String): AlertStatus.StatusInfo {
        // Matching is case-insensitive through lowercase(). Accented and unaccented spellings are
        // listed separately because lowercasing does not strip accents. nextStatus values point to
        // the next group's keys: lancé to en_cours, then en cours to cloture. Unknown values fall
        // through to a gray entry built from the raw text, so suspendu gives the label Suspendu
        // and the description "Alerte suspendu".
        return when (status.lowercase()) {
            "terminé", "cloture", "clôturé" -> AlertStatus.StatusInfo(
                label = "Intervention terminée",
                description = "L'intervention des secours est terminée",
                color = "green",
                nextStatus = null
            )
            "en cours", "pris en compte", "en_cours" -> AlertStatus.StatusInfo(
                label = "Secours en route",
                description = "Les secours ont été prévenus et sont en route",
                color = "blue",
                nextStatus = "cloture"
            )
            "lancer", "lancé" -> AlertStatus.StatusInfo(
                label = "Alerte lancée",
                description = "Votre alerte a été envoyée aux secours",
                color = "orange",
                nextStatus = "en_cours"
            )
            else -> AlertStatus.StatusInfo(
                label = status.replaceFirstChar { it.uppercase() },
                description = "Alerte $status",
                color = "gray",
                nextStatus = null
            )
        }
    }
    
    /**
     * Définit le timestamp local d'envoi d'alerte (quand l'utilisateur déclenche l'alerte)
     */
    fun setLocalSentTime() {
        // Kept only in memory. Checks read their send time from SharedPreferences, not from this
        // field.
        localSentTime = Date()
        Log.d("AlertStatusService", "📱 Timestamp local d'envoi défini: $localSentTime")
    }
    
    /**
     * Définit le timestamp local de changement de statut (quand le statut passe à "terminé")
     */
    fun setLocalStatusChangeTime() {
        localStatusChangeTime = Date()
        Log.d("AlertStatusService", "📱 Timestamp local de changement de statut défini: $localStatusChangeTime")
    }
    
    /**
     * Réinitialise les timestamps locaux (pour une nouvelle alerte)
     */
    fun resetLocalTimestamps() {
        localSentTime = null
        localStatusChangeTime = null
        Log.d("AlertStatusService", "🗑️ Timestamps locaux réinitialisés")
    }
    
    /**
     * Masque l'alerte et réinitialise l'état
     */
    fun hideAlert() {
        // Only the in-memory timestamps are cleared; the SharedPreferences entries for each alert
        // id stay. A polling loop that is still running can publish the alert again and set
        // showAlert back to true.
        _showAlert.value = false
        _alertStatus.value = null
        resetLocalTimestamps()
        stopLocationUpdateJob() // Arrêter la mise à jour de position
        Log.d("AlertStatusService", "🙈 Alerte masquée")
    }
    
    /**
     * Démarre la mise à jour automatique de position pour une alerte
     * Essaie toutes les 10s et s'arrête après le premier envoi réussi ou la limite de tentatives
     */
    fun startLocationUpdateForAlert(alertId: String, locationService: LocationService) {
        // Cancels any earlier location job and resets the counter, so only the newest alert id
        // gets updated by this method.
        stopLocationUpdateJob()
        currentAlertIdForLocationUpdate = alertId
        locationUpdateAttempts = 0
        
        Log.d("AlertStatusService", "📍 Démarrage de la mise à jour progressive de position pour alerte $alertId")
        Log.d("AlertStatusService", "📍 LocationService disponible: true")
        Log.d("AlertStatusService", "📍 Position actuelle: ${locationService.lastLocation.value}")
        
        locationUpdateJob = serviceScope.launch {
            Log.d("AlertStatusService", "📍 Job de mise à jour démarré avec succès")
            
            // Tenter d'obtenir une position immédiate
            Log.d("AlertStatusService", "📍 Demande immédiate de position...")
            // Asks for a fix once before the first 10-second wait, so a position may already be in
            // lastLocation when the first tick reads it.
            locationService.requestSingleLocation()
            
            // Runs at most 30 ticks of 10 s, about 5 minutes. Cancellation from
            // stopLocationUpdateJob or hideAlert ends the loop at the delay.
            while (isActive && locationUpdateAttempts < MAX_LOCATION_UPDATE_ATTEMPTS) {
                delay(10000) // Toutes les 10 secondes
                locationUpdateAttempts++
                
                Log.d("AlertStatusService", "📍 Tentative $locationUpdateAttempts/$MAX_LOCATION_UPDATE_ATTEMPTS de mise à jour position")
                
                // Essayer d'obtenir une position
                val location = locationService.lastLocation.value
                Log.d("AlertStatusService", "📍 Position obtenue: $location")
                
                // Accepts only a known position with an accuracy of 100 m or better. Anything else
                // triggers a new position request and waits for the next tick.
                if (location != null && location.accuracy <= 100) {
                    Log.d("AlertStatusService", "📍 Position trouvée: ${location.latitude}, ${location.longitude} (précision: ${location.accuracy}m)")
                    
                    try {
                        // Utiliser AuthService pour envoyer la position
                        val authService = AuthService.getInstance(context)
                        val token = authService.getCurrentToken()
                        
                        // With no token, the tick is used up silently and the loop moves on to the
                        // next attempt.
                        if (token != null) {
                            Log.d("AlertStatusService", "📍 Tentative de mise à jour avec updateAlertLocation API")
                            
                            // Extraire l'ID numérique de l'alerte 
                            val cleanAlertId = alertId.replace(".0", "").replace(".", "")
                            Log.d("AlertStatusService", "📍 Mise à jour de l'alerte ID: $cleanAlertId")
                            
                            val result = authService.updateAlertLocation(
                                cleanAlertId,
                                location.latitude, 
                                location.longitude
                            )
                            Log.d("AlertStatusService", "✅ Position mise à jour avec succès via updateAlertLocation: $result")
                            
                            // Mettre à jour le statut local
                            _alertStatus.value?.let { currentStatus ->
                                val updatedStatus = currentStatus.copy(
                                    latitude = location.latitude,
                                    longitude = location.longitude
                                )
                                // Only the coordinates change; the copy keeps the id, status and
                                // timestamps. Nothing is written when no alert is currently
                                // published.
                                _alertStatus.value = updatedStatus
                                Log.d("AlertStatusService", "✅ Statut local mis à jour avec nouvelles coordonnées")
                            }
                            
                            // Premier succès : arrêt de la mise à jour
                            stopLocationUpdateJob()
                            // The stopLocationUpdateJob call above resets the counter to 0 and
                            // cancels this job. break then leaves the loop without another delay,
                            // so the limit warning below is not logged.
                            break
                        }
                    } catch (e: Exception) {
                        // A failed send is only logged and uses up the attempt. The next tick
                        // reads lastLocation again and may send the same position.
                        Log.e("AlertStatusService", "❌ Erreur lors de la mise à jour de position: ${e.message}")
                    }
                } else {
                    Log.d("AlertStatusService", "📍 Position non disponible ou imprécise (location=$location)")
                    if (location != null) {
                        Log.d("AlertStatusService", "📍 Précision insuffisante: ${location.accuracy}m (besoin < 100m)")
                    }
                    
                    // Essayer de forcer une nouvelle demande de position
                    Log.d("AlertStatusService", "📍 Demande de position unique...")
                    try {
                        locationService.requestSingleLocation()
                    } catch (e: Exception) {
                        Log.e("AlertStatusService", "📍 Erreur lors de la demande de position: ${e.message}")
                        // Used only when requestSingleLocation throws.
                        locationService.requestLocationNow()
                    }
                    
                    Log.d("AlertStatusService", "📍 Nouvelle tentative dans 10s...")
                }
            }
            
            // Reached only when all 30 ticks ran without a successful send, because a successful
            // send resets the counter to 0 first.
            if (locationUpdateAttempts >= MAX_LOCATION_UPDATE_ATTEMPTS) {
                Log.w("AlertStatusService", "⚠️ Limite de tentatives atteinte pour la mise à jour de position")
                stopLocationUpdateJob()
            }
        }
    }
    
    /**
     * Arrête la mise à jour automatique de position
     */
    private fun stopLocationUpdateJob() {
        // Also called from inside the location job. Cancelling its own job takes effect only at
        // the next suspension point, which is why the caller breaks out of the loop right after.
        locationUpdateJob?.cancel()
        locationUpdateJob = null
        currentAlertIdForLocationUpdate = null
        locationUpdateAttempts = 0
        Log.d("AlertStatusService", "🛑 Mise à jour de position arrêtée")
    }
    
    /**
     * Sauvegarde les timestamps locaux dans SharedPreferences pour la persistance
     */
    private fun saveLocalTimestamps(alert: AlertStatus) {
        // A single private preferences file holds all alerts, keyed by alert id. For example,
        // alert_7_sent and alert_7_change hold epoch milliseconds.
        val sharedPrefs = context.getSharedPreferences("alert_timestamps", Context.MODE_PRIVATE)
        val editor = sharedPrefs.edit()
        
        // A null send time is saved as now. The change key is written only when a change time
        // exists, so an earlier saved value is never erased here.
        editor.putLong("alert_${alert.id}_sent", alert.localSentTime?.time ?: System.currentTimeMillis())
        alert.localStatusChangeTime?.let { changeTime ->
            editor.putLong("alert_${alert.id}_change", changeTime.time)
        }
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // values, so a load right after sees them.
        editor.apply()
        
        Log.d("AlertStatusService", "💾 Timestamps sauvegardés pour alerte ${alert.id}")
        Log.d("AlertStatusService", "   Envoi: ${alert.localSentTime}")
        Log.d("AlertStatusService", "   Changement: ${alert.localStatusChangeTime}")
    }
    
    /**
     * Charge les timestamps locaux depuis SharedPreferences
     */
    private fun loadLocalTimestamps(alertId: String): Pair<Date?, Date?>? {
        val sharedPrefs = context.getSharedPreferences("alert_timestamps", Context.MODE_PRIVATE)
        
        // getLong returns the default 0 for a missing key, so 0 means there is no saved send time
        // and the whole pair is null. The change time uses > 0 with the same meaning.
        val sentTime = sharedPrefs.getLong("alert_${alertId}_sent", 0L).takeIf { it != 0L }?.let { Date(it) }
        if (sentTime == null) {
            Log.d("AlertStatusService", "📱 Aucun timestamp local trouvé pour alerte $alertId")
            return null
        }
        
        val changeTime = sharedPrefs.getLong("alert_${alertId}_change", 0L).takeIf { it > 0 }?.let { Date(it) }
        
        Log.d("AlertStatusService", "📱 Timestamps chargés pour alerte $alertId")
        Log.d("AlertStatusService", "   Envoi: $sentTime")
        Log.d("AlertStatusService", "   Changement: $changeTime")
        
        return Pair(sentTime, changeTime)
    }
    
    /**
     * Définit l'alerte actuelle
     */
    fun setCurrentAlert(alertStatus: AlertStatus) {
        // Only publishes the alert and copies its timestamps into memory. It neither starts
        // polling nor writes SharedPreferences, so call startStatusMonitoring afterwards to get
        // periodic checks.
        _alertStatus.value = alertStatus
        _showAlert.value = true
        Log.d("AlertStatusService", "📌 Alerte définie: ${alertStatus.id} - ${alertStatus.status}")
        
        // Héritage des timestamps locaux de l'alerte
        localSentTime = alertStatus.localSentTime
        localStatusChangeTime = alertStatus.localStatusChangeTime
    }

    /**
     * Parse une chaîne de date en objet Date
     */
    private fun parseDate(dateString: String): Date? {
        // Patterns are tried in list order and the first one that parses wins. Every inner
        // exception is caught, so a failed pattern simply moves on to the next.
        try {
            // Essai avec différents formats
            val formats = listOf(
                "yyyy-MM-dd HH:mm:ss",
                "dd/MM/yyyy HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
            )
            
            for (format in formats) {
                try {
                    // A new SimpleDateFormat per attempt means no instance of this non-thread-safe
                    // class is shared between calls.
                    val sdf = SimpleDateFormat(format, Locale.getDefault())
                    // A trailing Z marks UTC, which the quoted 'Z' of the pattern does not read.
                    if (dateString.endsWith("Z")) sdf.timeZone = TimeZone.getTimeZone("UTC")
                    // parse(String) may stop before the end of the text. A value with milliseconds
                    // and a trailing Z is therefore already accepted by the third pattern, without
                    // its milliseconds, and the UTC zone still applies because of the trailing Z.
                    return sdf.parse(dateString)
                } catch (e: Exception) {
                    // Continue avec le format suivant
                }
            }
            
            // Returns null when no pattern fits; both callers then fall back to the current time.
            return null
        } catch (e: Exception) {
            Log.w("AlertStatusService", "⚠️ Impossible de parser la date: $dateString")
            return null
        }
    }
}
