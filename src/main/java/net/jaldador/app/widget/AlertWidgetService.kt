/*
 * Runs an alert widget's three-second countdown in a foreground service and then sends an
 * emergency alert with the device's last known position. An intent with a widget id starts the
 * countdown, and the stop action, which the notification's cancel button also sends, ends it. Each
 * tick and each later phase is written as JSON into a per-widget SharedPreferences file and
 * broadcast to the matching widget provider. After sending, it records the alert with the status
 * service, starts the status update service, and stops itself after a short delay. One ongoing
 * notification id is reused, so each phase replaces the previous notification.
 */
package net.jaldador.app.widget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.gson.Gson

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.jaldador.app.R
import net.jaldador.app.services.AlertStatusService
import net.jaldador.app.services.AuthService
import net.jaldador.app.services.LocationService

/**
 * Service qui gère le countdown et l'envoi d'alerte en arrière-plan
 */
class AlertWidgetService : Service() {
    
    /**
     * Actions and extra names used by the widget providers and the cancel PendingIntent; they must
     * match what the callers put in the Intent.
     */
    companion object {
        const val TAG = "AlertWidgetService"
        const val NOTIFICATION_ID = 1001
        const val NOTIFICATION_CHANNEL_ID = "alert_widget_channel"
        
        const val ACTION_START_COUNTDOWN = "START_COUNTDOWN"
        const val ACTION_STOP_SERVICE = "STOP_SERVICE"
        const val EXTRA_WIDGET_ID = "widget_id"
    }
    
    // Services
    private lateinit var authService: AuthService
    /**
     * Lazily set in onCreate from singletons, so any call before onCreate would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var locationService: LocationService
    private lateinit var alertStatusService: AlertStatusService
    private lateinit var vibrator: Vibrator
    
    // État local
    private var currentWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Holds the running countdown so a new start or the stop action can cancel it; at most one
     * countdown runs at a time.
     */
    private var countdownJob: Job? = null
    /**
     * Runs on the main thread, and its SupervisorJob keeps a failing child, such as the delayed
     * stopSelf, from cancelling the others; onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "📱 AlertWidgetService created")
        
        authService = AuthService.getInstance(this)
        locationService = LocationService.getInstance(this)
        alertStatusService = AlertStatusService.getInstance(this)
        
        // VibratorManager only exists from API 31, so older devices fall back to the deprecated
        // VIBRATOR_SERVICE lookup.
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        
        // The channel must exist before startForeground posts the countdown notification, so it is
        // created here and not lazily.
        createNotificationChannel()
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "🚀 Service started with action: ${intent?.action}")
        
        when (intent?.action) {
            ACTION_START_COUNTDOWN -> {
                // INVALID_APPWIDGET_ID is the default, so a missing extra and an invalid id are
                // rejected the same way and the service stops without going foreground.
                val widgetId = intent.getIntExtra(EXTRA_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    startCountdown(widgetId)
                } else {
                    Log.e(TAG, "❌ Invalid widget ID received")
                    stopSelf()
                }
            }
            
            ACTION_STOP_SERVICE -> {
                Log.d(TAG, "🛑 Stop service requested")
                stopCountdownAndService()
            }
            
            else -> {
                // A null intent also lands here, so the service stops at once.
                Log.w(TAG, "⚠️ Unknown action: ${intent?.action}")
                stopSelf()
            }
        }
        
        // Since the countdown state lives only in memory, a service killed mid-countdown is not
        // recreated and no alert is resent.
        return START_NOT_STICKY // Don't restart if killed
    }
    
    override fun onBind(intent: Intent?): IBinder? = null
    
    override fun onDestroy() {
        Log.d(TAG, "💀 AlertWidgetService destroyed")
        // Cancelling the scope also cancels the delayed stopSelf jobs launched from sendAlert.
        countdownJob?.cancel()
        serviceScope.cancel()
        super.onDestroy()
    }
    
    /**
     * Démarre le countdown de 3-2-1
     */
    private fun startCountdown(widgetId: Int) {
        Log.d(TAG, "⏰ Starting countdown for widget $widgetId")
        // Must be set before the first updateWidgetState call, which returns early while the id is
        // still invalid.
        currentWidgetId = widgetId
        
        // Créer la notification foreground
        val notification = createCountdownNotification(AlertWidgetConfig.COUNTDOWN_DURATION_SECONDS)
        // Shows the "3 seconds" notification before the coroutine starts, so the service is
        // already foreground when the first tick runs.
        startForeground(NOTIFICATION_ID, notification)
        
        // A second start cancels any earlier countdown. The cancelled job then runs its
        // CancellationException branch, which leaves the widget and the service to the new one.
        countdownJob?.cancel()
        countdownJob = serviceScope.launch {
            try {
                // Countdown 3-2-1
                for (seconds in AlertWidgetConfig.COUNTDOWN_DURATION_SECONDS downTo 1) {
                    // Each tick updates the widget, vibrates for 100 ms and refreshes the
                    // notification, in that order.
                    Log.d(TAG, "⏳ Countdown: $seconds seconds remaining")
                    
                    // Mettre à jour le widget
                    updateWidgetState(AlertWidgetState.Countdown(seconds))
                    
                    // Vibration
                    vibrateCountdown()
                    
                    // Mettre à jour la notification
                    val updatedNotification = createCountdownNotification(seconds)
                    updateNotification(updatedNotification)
                    
                    // Attendre 1 seconde
                    // Tick 1 waits its second too. Ticks 3, 2 and 1 are shown at about 0 s, 1 s
                    // and 2 s, and sendAlert starts three seconds after the start.
                    delay(1000)
                }
                
                // Countdown terminé - envoyer l'alerte
                Log.d(TAG, "🚨 Countdown finished - sending alert")
                // Runs inside the countdown job, so sendAlert suspends this coroutine until the
                // network call returns.
                sendAlert()
                
            } catch (e: CancellationException) {
                // Reached when countdownJob.cancel() interrupts a delay, either from the stop
                // action, a new start or onDestroy. After a new start, countdownJob is the new
                // countdown, which a reset and a stopSelf here would end.
                Log.d(TAG, "⏹️ Countdown cancelled")
                if (countdownJob != coroutineContext[Job]) return@launch
                // Remettre le widget à l'état initial
                if (currentWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    updateWidgetState(AlertWidgetState.Ready)
                }
                stopSelf()
            } catch (e: Exception) {
                // Any other failure during the ticks shows an error on the widget instead of
                // sending the alert.
                Log.e(TAG, "❌ Error during countdown: ${e.message}", e)
                updateWidgetState(AlertWidgetState.Error("Erreur durant le countdown"))
                stopSelf()
            }
        }
    }
    
    /**
     * Envoie l'alerte d'urgence
     */
    private suspend fun sendAlert() {
        try {
            Log.d(TAG, "📨 Sending alert...")
            
            // Mettre à jour l'état en "envoi en cours"
            updateWidgetState(AlertWidgetState.Sending)
            // The sending notification has no cancel action, so once sending starts it can no
            // longer be cancelled from the notification.
            val sendingNotification = createSendingNotification()
            updateNotification(sendingNotification)
            
            // Récupérer la position actuelle
            val location = locationService.lastLocation.value
            // Reads the cached value from the location service without a new fix, so it may be
            // null or out of date.
            Log.d(TAG, "📍 Current location: $location")
            
            // Appel API pour envoyer l'alerte
            val result = authService.sendAlert(
                latitude = location?.latitude ?: 0.0,
                longitude = location?.longitude ?: 0.0
            )
            
            // Logged before the response is checked; the checks below can still throw and land in
            // the catch branch.
            Log.d(TAG, "✅ Alert sent successfully: $result")
            
            // Traiter la réponse API
            if (!result.containsKey("data")) {
                // The response must be a map holding a "data" entry that is itself a map;
                // otherwise the generic error path runs.
                throw Exception("Réponse API invalide")
            }
            // The cast is safe, so a non-map value under "data" gives null and throws the message
            // given here.
            val data = result["data"] as? Map<*, *> ?: throw Exception("Données de réponse invalides")
            
            // Marquer le moment d'envoi local
            alertStatusService.setLocalSentTime()
            
            // Créer l'AlertStatus directement avec les données de l'API
            val alertId = data["alert_id"]?.toString() 
                ?: data["id"]?.toString() 
                ?: data["alert"]?.toString()
                ?: System.currentTimeMillis().toString()
            
            // The id comes from the first present key among alert_id, id and alert. If none is
            // present, the current time in milliseconds is used, for example "1700000000000".
            Log.d(TAG, "🆔 Alert ID: $alertId")
            
            // Récupérer les informations depuis l'API
            val apiStatus = data["status"]?.toString() ?: "lancé"
            // Status defaults to "lancé" when the API gives none; the same value drives
            // getStatusInfo and the widget's active state.
            val apiCoordinates = data["coordinates"] as? Map<*, *>
            
            // Priorité : coordonnées API > localisation client > 0.0
            val alertLatitude = apiCoordinates?.get("latitude")?.toString()?.toDoubleOrNull() ?: location?.latitude ?: 0.0
            val alertLongitude = apiCoordinates?.get("longitude")?.toString()?.toDoubleOrNull() ?: location?.longitude ?: 0.0
            
            // Créer l'AlertStatus directement et le définir
            val newAlertStatus = net.jaldador.app.models.AlertStatus(
                id = alertId,
                status = apiStatus,
                dateCreation = java.util.Date(), // Maintenant
                localSentTime = java.util.Date(), // Maintenant
                localStatusChangeTime = null,
                latitude = alertLatitude,
                longitude = alertLongitude,
                statusInfo = alertStatusService.getStatusInfo(apiStatus),
                duration = net.jaldador.app.models.AlertStatus.Duration(
                    seconds = 0,
                    minutes = 0.0,
                    formatted = "à l'instant"
                )
            )
            
            // The new alert is stored before monitoring starts, so the monitor has a current alert
            // to poll.
            alertStatusService.setCurrentAlert(newAlertStatus)
            // Both timestamps are now and the elapsed time is zero, matching the "à l'instant"
            // label shown on the widget.
            alertStatusService.startStatusMonitoring()
            
            // Démarrer le suivi GPS si la localisation n'est pas disponible
            if (location == null || (alertLatitude == 0.0 && alertLongitude == 0.0)) {
                // Reached when no device position was known, or when both resolved coordinates are
                // exactly 0.0, so the alert's position can be updated later.
                Log.d(TAG, "📍 Starting location update for alert $alertId")
                alertStatusService.startLocationUpdateForAlert(alertId, locationService)
            }
            
            // Mettre à jour l'état du widget pour alerte active
            val activeState = AlertWidgetState.AlertActive(
                status = apiStatus,
                statusLabel = newAlertStatus.statusInfo.label,
                statusDescription = newAlertStatus.statusInfo.description,
                statusColor = newAlertStatus.statusInfo.color,
                timeAgo = "à l'instant",
                alertId = alertId
            )
            // The widget's active state copies its label, description and color from the status
            // info computed for the stored alert.
            updateWidgetState(activeState)
            
            // Démarrer le service de mise à jour du statut
            startStatusUpdateService()
            
            // Service terminé avec succès
            val successNotification = createSuccessNotification()
            // The success notification is not ongoing and auto-cancels, so the user can dismiss
            // it.
            updateNotification(successNotification)
            
            // Arrêter le service après 3 secondes
            serviceScope.launch {
                // Keeps the success notification and widget state visible for three seconds before
                // the service ends, unless a new countdown has started meanwhile.
                delay(3000)
                if (countdownJob?.isActive != true) stopSelf()
            }
            
        } catch (e: Exception) {
            // Catches every failure from the API call, the response checks and the status service,
            // including the two checks above.
            Log.e(TAG, "❌ Failed to send alert: ${e.message}", e)
            
            // Analyser le type d'erreur
            val errorMessage = when {
                // Checks run in order on the exception message, so "session timeout" maps to
                // "Session expirée". A null message or no match gives "Erreur d'envoi".
                e.message?.contains("session", ignoreCase = true) == true -> "Session expirée"
                e.message?.contains("timeout", ignoreCase = true) == true -> "Délai dépassé"
                e.message?.contains("network", ignoreCase = true) == true -> "Pas de réseau"
                else -> "Erreur d'envoi"
            }
            
            // The widget and the notification show the same short message.
            updateWidgetState(AlertWidgetState.Error(errorMessage))
            val errorNotification = createErrorNotification(errorMessage)
            updateNotification(errorNotification)
            
            // Arrêter le service après 5 secondes
            serviceScope.launch {
                // The error stays visible five seconds, longer than the three seconds used on
                // success; a countdown started meanwhile keeps the service.
                delay(5000)
                if (countdownJob?.isActive != true) stopSelf()
            }
        }
    }
    
    /**
     * Arrête le countdown et le service
     */
    private fun stopCountdownAndService() {
        // Cancelling triggers the countdown's CancellationException branch, which also resets to
        // Ready and calls stopSelf, so these steps may run twice.
        countdownJob?.cancel()
        
        // Remettre le widget à l'état initial
        if (currentWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Reset only when a widget id was set, matching the guard inside updateWidgetState.
            updateWidgetState(AlertWidgetState.Ready)
        }
        
        stopSelf()
    }
    
    /**
     * Met à jour l'état du widget
     */
    private fun updateWidgetState(state: AlertWidgetState) {
        // Without a widget id there is no preferences file or provider to target, so state changes
        // are dropped.
        if (currentWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
        
        val appWidgetManager = AppWidgetManager.getInstance(this)
        
        // Obtenir les informations du widget pour déterminer le bon provider
        val widgetInfo = appWidgetManager.getAppWidgetInfo(currentWidgetId)
        // A null result means the widget is unknown to AppWidgetManager, for example after it was
        // removed, and nothing is written.
        if (widgetInfo == null) {
            Log.e(TAG, "❌ Widget info not found for ID $currentWidgetId")
            return
        }
        
        // Déterminer la taille du widget d'après le provider class
        val widgetSize = when {
            // Size is found by substring, checked in the order Small, Medium, Large. For example,
            // "JaldaDorMediumWidgetProvider" gives "medium", and an unmatched class name falls
            // back to "small".
            widgetInfo.provider.className.contains("Small") -> "small"
            widgetInfo.provider.className.contains("Medium") -> "medium"
            widgetInfo.provider.className.contains("Large") -> "large"
            else -> "small"
        }
        
        Log.d(TAG, "📱 Updating $widgetSize widget $currentWidgetId")
        
        // Sauvegarder l'état dans SharedPreferences au format JSON
        val sizedPrefs = getSharedPreferences("widget_${widgetSize}_$currentWidgetId", MODE_PRIVATE)
        // For example, widget 42 of medium size counting down gives file "widget_medium_42", key
        // "state", value {"type":"countdown","secondsRemaining":2}.
        val stateJson = Gson().toJson(serializeStateToMap(state))
        
        // apply writes asynchronously. The broadcast below may be sent before the disk write ends,
        // though the same process reads the in-memory preferences.
        sizedPrefs.edit()
            .putString("state", stateJson)
            .apply()
        
        // Déclencher la mise à jour du widget via le bon Provider
        val providerClass = when(widgetSize) {
            "small" -> JaldaDorSmallWidgetProvider::class.java
            "medium" -> JaldaDorMediumWidgetProvider::class.java
            "large" -> JaldaDorLargeWidgetProvider::class.java
            else -> JaldaDorSmallWidgetProvider::class.java
        }
        
        // An explicit intent to the provider class, with an action string and widget_id extra that
        // the provider must recognise.
        val updateIntent = Intent(this, providerClass).apply {
            action = "net.jaldador.app.widget.UPDATE_WIDGET" 
            putExtra("widget_id", currentWidgetId)
        }
        // The provider is expected to read the preferences file for this size and id and redraw.
        sendBroadcast(updateIntent)
        
        Log.d(TAG, "📱 Widget state updated: ${state::class.simpleName}")
    }
    
    /**
     * Vibre pour le countdown
     */
    private fun vibrateCountdown() {
        // Devices without a vibrator skip this silently; the countdown continues either way.
        if (!vibrator.hasVibrator()) return
        
        try {
            val effect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A single 100 ms pulse at default amplitude, once per countdown tick.
                VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE)
            } else {
                null
            }
            
            if (effect != null) {
                vibrator.vibrate(effect)
            } else {
                // Before API 26 only the duration-based deprecated call exists.
                @Suppress("DEPRECATION")
                vibrator.vibrate(100)
            }
        } catch (e: Exception) {
            // Vibration failures are logged only, so they never interrupt the countdown.
            Log.w(TAG, "Failed to vibrate: ${e.message}")
        }
    }
    
    /**
     * Crée le canal de notification
     */
    private fun createNotificationChannel() {
        // Channels exist only from API 26; older versions ignore the channel id passed to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Alertes d'urgence",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications pour les alertes d'urgence en cours"
                // Sound and vibration are off on the channel, so updating the notification every
                // second does not buzz or ring; vibrateCountdown supplies the haptics.
                enableVibration(false) // On gère la vibration manuellement
                // Android fixes most channel settings once created, so later changes to these
                // values do not apply to existing installs.
                setSound(null, null) // Pas de son, juste visuel
            }
            
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }
    
    /**
     * Crée la notification de countdown
     */
    private fun createCountdownNotification(secondsRemaining: Int): Notification {
        // Rebuilt every tick with the new seconds value and posted under the same id, replacing
        // the previous one.
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_jaldador)
            .setContentTitle("Alerte d'urgence")
            .setContentText("Envoi dans $secondsRemaining secondes...")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setAutoCancel(false)
            .addAction(
                R.drawable.ic_notification_jaldador,
                "Annuler",
                createStopServicePendingIntent()
            )
            .build()
    }
    
    /**
     * Crée la notification de "envoi en cours"
     */
    private fun createSendingNotification(): Notification {
        // Carries no cancel action, unlike the countdown notification.
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_jaldador)
            .setContentTitle("Alerte d'urgence")
            .setContentText("Envoi en cours...")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setAutoCancel(false)
            .build()
    }
    
    /**
     * Crée la notification de succès
     */
    private fun createSuccessNotification(): Notification {
        // Not ongoing, so it no longer pins the service once the service stops.
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_jaldador)
            .setContentTitle("Alerte envoyée")
            .setContentText("Votre alerte d'urgence a été envoyée avec succès")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(false)
            .setAutoCancel(true)
            .build()
    }
    
    /**
     * Crée la notification d'erreur
     */
    private fun createErrorNotification(error: String): Notification {
        // The error text is the short mapped message, not the exception message.
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_jaldador)
            .setContentTitle("Erreur d'alerte")
            .setContentText("Impossible d'envoyer l'alerte: $error")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(false)
            .setAutoCancel(true)
            .build()
    }
    
    /**
     * PendingIntent pour arrêter le service
     */
    private fun createStopServicePendingIntent(): PendingIntent {
        // Sends ACTION_STOP_SERVICE back to this service, which onStartCommand routes to
        // stopCountdownAndService.
        val stopIntent = Intent(this, AlertWidgetService::class.java).apply {
            action = ACTION_STOP_SERVICE
        }
        
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds, and
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12.
        return PendingIntent.getService(
            this, 0, stopIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
    
    /**
     * Met à jour la notification
     */
    private fun updateNotification(notification: Notification) {
        // Reusing NOTIFICATION_ID replaces the foreground notification started in startCountdown
        // instead of adding a new one.
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(NOTIFICATION_ID, notification)
    }
    
    /**
     * Sérialise l'état en Map pour SharedPreferences
     */
    private fun serializeStateToMap(state: AlertWidgetState): Map<String, Any> {
        // Each state is written with a "type" key ("ready", "countdown", "sending", "active",
        // "completed", "error" or "disabled") plus its own fields. A reader must use these same
        // key names.
        return when (state) {
            is AlertWidgetState.Ready -> mapOf("type" to "ready")
            is AlertWidgetState.Countdown -> mapOf(
                "type" to "countdown",
                "secondsRemaining" to state.secondsRemaining
            )
            is AlertWidgetState.Sending -> mapOf("type" to "sending")
            is AlertWidgetState.AlertActive -> mapOf(
                "type" to "active",
                "status" to state.status,
                "statusLabel" to state.statusLabel,
                "statusDescription" to state.statusDescription,
                "statusColor" to state.statusColor,
                "timeAgo" to state.timeAgo,
                "alertId" to state.alertId
            )
            is AlertWidgetState.AlertCompleted -> mapOf(
                "type" to "completed",
                "statusLabel" to state.statusLabel,
                "completionTime" to state.completionTime
            )
            is AlertWidgetState.Error -> mapOf(
                "type" to "error",
                "message" to state.message
            )
            is AlertWidgetState.Disabled -> mapOf(
                "type" to "disabled",
                "reason" to state.reason
            )
        }
    }
    
    /**
     * Démarre le service de mise à jour périodique
     */
    private fun startStatusUpdateService() {
        // Sends only the widget id. The update service must look up the current alert from shared
        // state.
        val updateIntent = Intent(this, AlertWidgetUpdateService::class.java).apply {
            putExtra("widget_id", currentWidgetId)
        }
        
        try {
            // A failure to start the update service is logged only. The alert is already sent and
            // the widget stays in its active state.
            startService(updateIntent)
            Log.d(TAG, "🔄 Status update service started")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to start status update service: ${e.message}")
        }
    }
}
