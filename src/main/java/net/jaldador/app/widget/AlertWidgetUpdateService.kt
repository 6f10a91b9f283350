/*
 * Keeps one home-screen widget in step with the current alert by polling a shared alert status
 * every two seconds and turning each reading into a widget state. onStartCommand records the
 * widget id and starts the polling job, and handleStatusUpdate picks an active or completed state.
 * updateWidgetState then saves that state as JSON in per-widget SharedPreferences and broadcasts
 * an update to the matching provider class. A completed alert ends polling and schedules a reset
 * to Ready after three seconds, then the service stops itself; a missing status resets and stops
 * at once.
 */
package net.jaldador.app.widget

import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

import com.google.gson.Gson

import java.util.Date
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import net.jaldador.app.models.AlertStatus
import net.jaldador.app.services.AlertStatusService

/**
 * Service de mise à jour temps réel des widgets JaldaDor
 * Surveille les changements d'état des alertes et met à jour le widget concerné
 */
class AlertWidgetUpdateService : Service() {

    companion object {
        const val TAG = "AlertWidgetUpdate"
        const val EXTRA_WIDGET_ID = "widget_id"
        /**
         * Pause in milliseconds at the end of each polling pass, so readings are at least two
         * seconds apart plus the time spent handling them.
         */
        const val STATUS_UPDATE_INTERVAL = 2000L // 2 secondes
        /**
         * Time in milliseconds that the completed state stays visible before the widget returns to
         * Ready.
         */
        const val COMPLETION_RESET_DELAY = 3000L // 3 secondes avant reset
    }

    // Services et état
    private lateinit var alertStatusService: AlertStatusService
    /**
     * SupervisorJob keeps a failing child, such as the reset coroutine, from cancelling its
     * siblings. The Main dispatcher runs all widget and field updates on the main thread, and
     * onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val gson = Gson()

    // Widget actuel
    private var currentWidgetId = 0

    // Jobs de mise à jour
    private var updateJob: Job? = null
    /**
     * Kept so a new reset can replace a pending one, and so onDestroy can cancel it.
     */
    private var resetJob: Job? = null

    // État précédent pour détecter les changements
    private var previousAlertStatus: AlertStatus? = null
    /**
     * Makes sure the reset is scheduled only once per completion; handleStatusUpdate clears it
     * whenever the status value changes.
     */
    private var isCompletionHandled = false

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "📊 AlertWidgetUpdateService created")

        // Set before any start command arrives, which the polling loop relies on when it reads
        // alertStatus.
        alertStatusService = AlertStatusService.getInstance(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "🚀 Status update service started")

        // A null intent and a missing extra both end up rejected: the first gives null, the second
        // gives the default 0, which is treated as no widget.
        val widgetId = intent?.getIntExtra(EXTRA_WIDGET_ID, 0)
        if (widgetId == null || widgetId == 0) {
            Log.e(TAG, "❌ Invalid widget ID received")
            stopSelf()
            return START_NOT_STICKY
        }

        // The one service instance serves one widget at a time, so a later start switches all
        // further updates to the new id.
        currentWidgetId = widgetId

        // Commencer la surveillance
        startStatusMonitoring()

        // After the process is killed the service is not recreated, and monitoring only resumes
        // with a new explicit start.
        return START_NOT_STICKY // Ne pas redémarrer automatiquement
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        Log.d(TAG, "💀 AlertWidgetUpdateService destroyed")

        // Nettoyer les jobs
        updateJob?.cancel()
        resetJob?.cancel()

        // Also stops the error-reset coroutine, which has no field of its own and can only be
        // reached through the scope.
        serviceScope.cancel()

        super.onDestroy()
    }

    // ===============================================
    // SURVEILLANCE DES STATUTS
    // ===============================================

    private fun startStatusMonitoring() {
        Log.d(TAG, "👁️ Starting alert status monitoring for widget $currentWidgetId")

        // Cancelling first means a repeated start never leaves two polling loops running.
        updateJob?.cancel()
        updateJob = serviceScope.launch {
            try {
                // isActive, together with the cancellable delay, lets a cancel from
                // handleCompletedAlert end the loop at the next pass.
                while (isActive) {
                    // Récupérer l'état actuel des alertes
                    val currentStatus = alertStatusService.alertStatus.value

                    // No status at all means no alert is running. The widget goes back to Ready,
                    // polling ends and so does the service.
                    if (currentStatus == null) {
                        // Aucune alerte active - widget doit revenir à l'état Ready
                        Log.d(TAG, "📊 No active alert status")
                        // The widget is reset before stopSelf, so it is not left showing a stale
                        // alert.
                        resetWidgetToReady()
                        stopSelf()
                        break
                    }

                    Log.d(TAG, "📊 Current alert status: ${currentStatus.status} (${currentStatus.id})")

                    // Traiter la mise à jour de statut
                    handleStatusUpdate(currentStatus)

                    // Attendre avant la prochaine vérification
                    delay(STATUS_UPDATE_INTERVAL)
                }

            } catch (e: CancellationException) {
                // The coroutine cancellation exception is this same type, so cancelling is caught
                // here and logged instead of falling into the error branch below.
                Log.d(TAG, "⏹️ Status monitoring cancelled")
            } catch (e: Exception) {
                Log.e(TAG, "❌ Error in status monitoring: ${e.message}", e)
                // Any other failure shows an error state, which updateWidgetWithError replaces
                // with Ready five seconds later.
                updateWidgetWithError("Erreur de surveillance")
            }
        }
    }

    // ===============================================
    // TRAITEMENT DES MISES À JOUR
    // ===============================================

    private fun handleStatusUpdate(alertStatus: AlertStatus) {
        // Only the status field is compared. On the first pass previousAlertStatus is null, so any
        // status counts as a change.
        val hasStatusChanged = previousAlertStatus?.status != alertStatus.status

        if (hasStatusChanged) {
            Log.d(TAG, "🔄 Status changed: ${previousAlertStatus?.status} → ${alertStatus.status}")
            isCompletionHandled = false
        }

        val timeAgo = calculateTimeAgo(alertStatus)

        // Completion is checked first, so a status flagged both completed and in progress is shown
        // as completed.
        when {
            alertStatus.isCompleted -> {
                handleCompletedAlert(alertStatus, timeAgo)
            }
            alertStatus.isInProgress -> {
                handleActiveAlert(alertStatus, timeAgo)
            }
            else -> {
                // Statut inconnu - traiter comme actif
                handleActiveAlert(alertStatus, timeAgo)
            }
        }

        // Stored after handling so the next pass compares against what was just shown.
        previousAlertStatus = alertStatus
    }

    private fun handleActiveAlert(alertStatus: AlertStatus, timeAgo: String) {
        val widgetState = AlertWidgetState.AlertActive(
            status = alertStatus.status,
            statusLabel = alertStatus.statusInfo.label,
            statusDescription = alertStatus.statusInfo.description,
            statusColor = alertStatus.statusInfo.color,
            timeAgo = timeAgo,
            alertId = alertStatus.id
        )

        updateWidgetState(widgetState)
    }

    /**
     * Called from inside updateJob, so the cancel at the end cancels the polling job itself. The
     * loop then ends at its next delay with a CancellationException.
     */
    private fun handleCompletedAlert(alertStatus: AlertStatus, timeAgo: String) {
        Log.d(TAG, "✅ Alert completed: ${alertStatus.id}")

        val widgetState = AlertWidgetState.AlertCompleted(
            statusLabel = alertStatus.statusInfo.label,
            completionTime = timeAgo
        )

        updateWidgetState(widgetState)

        // Programmer le reset automatique si pas encore fait
        if (!isCompletionHandled) {
            // Setting the flag before scheduling stops a later pass with the same status from
            // restarting the three-second timer.
            isCompletionHandled = true
            scheduleWidgetReset()
        }

        // Arrêter la surveillance
        updateJob?.cancel()
    }

    // ===============================================
    // GESTION DU RESET
    // ===============================================

    private fun scheduleWidgetReset() {
        Log.d(TAG, "⏰ Scheduling widget reset in ${COMPLETION_RESET_DELAY / 1000} seconds")

        resetJob?.cancel()
        // Launched in serviceScope rather than inside updateJob, so cancelling the polling job
        // leaves this reset running.
        resetJob = serviceScope.launch {
            delay(COMPLETION_RESET_DELAY)

            Log.d(TAG, "🔄 Resetting widget to ready state")
            resetWidgetToReady()

            // Arrêter le service après le reset
            stopSelf()
        }
    }

    private fun resetWidgetToReady() {
        val readyState = AlertWidgetState.Ready
        updateWidgetState(readyState)
    }

    /**
     * The coroutine launched here is not stored, so nothing but serviceScope.cancel in onDestroy
     * can stop it.
     */
    private fun updateWidgetWithError(message: String) {
        val errorState = AlertWidgetState.Error(message)
        updateWidgetState(errorState)

        // Reset automatique après erreur
        serviceScope.launch {
            // Error display time in milliseconds before returning to Ready.
            delay(5000) // 5 secondes
            resetWidgetToReady()
            stopSelf()
        }
    }

    // ===============================================
    // UTILITAIRES
    // ===============================================

    private fun calculateTimeAgo(alertStatus: AlertStatus): String {
        val referenceDate = when {
            alertStatus.isCompleted -> {
                // For a completed alert the age counts from the status change time if known, then
                // the sent time, then the creation date.
                alertStatus.localStatusChangeTime ?: alertStatus.localSentTime ?: alertStatus.dateCreation
            }
            else -> {
                alertStatus.localSentTime ?: alertStatus.dateCreation
            }
        }

        val now = Date()
        val diffInMillis = now.time - referenceDate.time
        // Worked example: 3725000 ms gives 3725 s and about 62.08 min, so 1 hour plus 2 remaining
        // minutes, shown as "il y a 1h2min". A reference time in the future gives a negative value
        // and shows "à l'instant".
        val diffInSeconds = (diffInMillis / 1000).toInt()
        val diffInMinutes = diffInSeconds / 60.0

        return when {
            diffInSeconds < 5 -> "à l'instant"
            diffInSeconds < 60 -> "il y a ${diffInSeconds}s"
            // The minute count is a Double truncated only for display, so 59.9 minutes shows as
            // 59min.
            diffInMinutes < 60 -> "il y a ${diffInMinutes.toInt()}min"
            else -> {
                val hours = (diffInMinutes / 60).toInt()
                val remainingMinutes = (diffInMinutes % 60).toInt()
                if (remainingMinutes > 0) {
                    "il y a ${hours}h${remainingMinutes}min"
                } else {
                    "il y a ${hours}h"
                }
            }
        }
    }

    private fun updateWidgetState(state: AlertWidgetState) {
        // An id of 0 means no widget has been recorded yet, so nothing is written or broadcast.
        if (currentWidgetId == 0) return

        val appWidgetManager = AppWidgetManager.getInstance(this)
        // Comes back null when no widget with this id exists, so the update is skipped.
        val widgetInfo = appWidgetManager.getAppWidgetInfo(currentWidgetId)

        if (widgetInfo == null) {
            Log.e(TAG, "❌ Widget info not found for ID $currentWidgetId")
            return
        }

        // Déterminer le type de widget basé sur sa classe
        val widgetProviderClass = widgetInfo.provider.className
        // The size comes from a substring of the provider class name, checked in the order Small,
        // Medium, Large. Any other name falls back to small.
        val widgetSize = when {
            widgetProviderClass.contains("Small") -> "small"
            widgetProviderClass.contains("Medium") -> "medium"
            widgetProviderClass.contains("Large") -> "large"
            else -> "small"
        }

        // Sauvegarder l'état dans les SharedPreferences du widget
        Log.d(TAG, "📱 Updating $widgetSize widget $currentWidgetId")

        val stateMap = serializeStateToMap(state)
        val stateJson = gson.toJson(stateMap)

        // One preferences file per size and widget id, for example widget_medium_42, holding the
        // JSON under the key "state".
        val prefs = getSharedPreferences("widget_${widgetSize}_${currentWidgetId}", Context.MODE_PRIVATE)
        // apply writes to disk in the background but updates the in-memory preferences at once,
        // before the broadcast below is sent.
        prefs.edit()
            .putString("state", stateJson)
            .apply()

        // Envoyer l'update au widget
        val widgetProvider = when (widgetSize) {
            "small" -> JaldaDorSmallWidgetProvider::class.java
            "medium" -> JaldaDorMediumWidgetProvider::class.java
            "large" -> JaldaDorLargeWidgetProvider::class.java
            else -> JaldaDorSmallWidgetProvider::class.java
        }

        // An explicit intent to the provider class, carrying the custom action and the widget id
        // under the same extra key this service reads.
        val updateIntent = Intent(this, widgetProvider).apply {
            action = "net.jaldador.app.widget.UPDATE_WIDGET"
            putExtra(EXTRA_WIDGET_ID, currentWidgetId)
        }

        sendBroadcast(updateIntent)

        Log.d(TAG, "📱 Widget $currentWidgetId updated: ${state::class.simpleName}")
    }

    /**
     * Flattens each state into a map with a "type" tag plus that state's fields. Gson turns it
     * into JSON such as {"type":"error","message":"Erreur de surveillance"}, keeping the keys in
     * insertion order.
     */
    private fun serializeStateToMap(state: AlertWidgetState): Map<String, Any> {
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
}
