/*
 * Runs a home-screen alert widget as a saved state machine. Each widget instance keeps one
 * AlertWidgetState, stored as JSON in its own SharedPreferences file, and every redraw reads that
 * state and builds a fresh RemoteViews from the subclass layout. Taps come back as broadcasts to
 * the same subclass, carrying the widget id. onReceive sends them to handlers that start or stop
 * AlertWidgetService or write a new state, then redraw. Starting an alert first checks sign-in,
 * network and subscription, and stores an Error state when any check fails.
 */
package net.jaldador.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import net.jaldador.app.R
import net.jaldador.app.services.AuthService
import net.jaldador.app.services.NetworkService
import net.jaldador.app.services.SubscriptionService

/**
 * Base AppWidget Provider
 */
abstract class JaldaDorBaseWidgetProvider : AppWidgetProvider() {
    
    /**
     * One Gson instance, shared by getWidgetState and setWidgetState for the JSON round trip of
     * the state map.
     */
    private val gson = Gson()

    companion object {
        // Every widget size logs under this one tag, so each log line adds getWidgetSize() to tell
        // the sizes apart.
        const val TAG = "AlertWidget"
        // The same key is used in the click intents built here and in the intent that starts
        // AlertWidgetService.
        const val EXTRA_WIDGET_ID = "widget_id"
        
        // Actions d'intent
        const val ACTION_START_ALERT = "net.jaldador.app.widget.START_ALERT"
        // These actions are matched in onReceive. The click intents target this::class, so a tap
        // returns to the subclass that drew the widget.
        const val ACTION_CANCEL_COUNTDOWN = "net.jaldador.app.widget.CANCEL_COUNTDOWN"
        const val ACTION_UPDATE_WIDGET = "net.jaldador.app.widget.UPDATE_WIDGET"
        const val ACTION_DISMISS_ERROR = "net.jaldador.app.widget.DISMISS_ERROR"
    }

    /**
     * The size string becomes part of the preferences file name. Changing it for an existing
     * subclass leaves saved states behind under the old name.
     */
    abstract fun getWidgetSize(): String
    /**
     * The layout must contain every view id set below: circle, countdown, status and error
     * sections, plus the main container.
     */
    abstract fun getLayoutId(): Int

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "🔄 Widget ${getWidgetSize()} onUpdate called for ${appWidgetIds.size} widgets")
        
        // Each id is redrawn from its own saved state. A widget with nothing saved shows Ready.
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
        
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "📨 Widget ${getWidgetSize()} received action: ${intent.action}")
        
        // Les actions propres au widget sont consommées ici sans passer au parent
        when (intent.action) {
            ACTION_START_ALERT -> {
                // If the extra is missing, the default INVALID_APPWIDGET_ID is returned and the
                // tap is dropped without a log line.
                val widgetId = intent.getIntExtra(EXTRA_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    handleStartAlert(context, widgetId)
                }
                return
            }
            ACTION_CANCEL_COUNTDOWN -> {
                val widgetId = intent.getIntExtra(EXTRA_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    handleCancelCountdown(context, widgetId)
                }
                return
            }
            // Redraws one widget from its saved state without changing that state.
            ACTION_UPDATE_WIDGET -> {
                val widgetId = intent.getIntExtra(EXTRA_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    updateWidget(context, appWidgetManager, widgetId)
                }
                return
            }
            ACTION_DISMISS_ERROR -> {
                val widgetId = intent.getIntExtra(EXTRA_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    handleDismissError(context, widgetId)
                }
                return
            }
        }
        
        super.onReceive(context, intent)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        Log.d(TAG, "🗑️ Widget ${getWidgetSize()} deleted: ${appWidgetIds.joinToString()}")
        
        for (appWidgetId in appWidgetIds) {
            // Removes every key from the widget's preferences file, so a later read of that id
            // falls back to Ready.
            clearWidgetData(context, appWidgetId)
        }
        
        super.onDeleted(context, appWidgetIds)
    }

    override fun onEnabled(context: Context) {
        Log.d(TAG, "✅ First widget ${getWidgetSize()} added")
        super.onEnabled(context)
    }

    override fun onDisabled(context: Context) {
        Log.d(TAG, "❌ Last widget ${getWidgetSize()} removed")
        super.onDisabled(context)
    }

    /**
     * Met à jour l'affichage d'un widget selon son état
     */
    protected fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        Log.d(TAG, "🎨 Updating widget ${getWidgetSize()} $appWidgetId")
        
        val widgetState = getWidgetState(context, appWidgetId)
        // A new RemoteViews is built on every update and replaces the widget's whole view. Any
        // visibility, text or click handler not set in this pass is not carried over from the last
        // one.
        val views = RemoteViews(context.packageName, getLayoutId())
        
        configureWidgetDisplay(context, views, widgetState, appWidgetId)
        
        appWidgetManager.updateAppWidget(appWidgetId, views)
        Log.d(TAG, "✅ Widget ${getWidgetSize()} $appWidgetId updated with state: ${widgetState::class.simpleName}")
    }

    /**
     * Configure l'affichage du widget selon son état
     */
    protected open fun configureWidgetDisplay(context: Context, views: RemoteViews, state: AlertWidgetState, widgetId: Int) {
        // Visibilité par défaut : cercle affiché, le reste masqué
        views.setViewVisibility(R.id.widget_alert_circle, View.VISIBLE)
        // All sections are reset first because each setup method only turns on its own section and
        // hides the circle. Without the reset, a section from a default layout state could stay
        // visible.
        views.setViewVisibility(R.id.widget_countdown_layout, View.GONE)
        views.setViewVisibility(R.id.widget_status_layout, View.GONE)
        views.setViewVisibility(R.id.widget_error_layout, View.GONE)
        
        // Each state shows exactly one section. Ready keeps the circle, Sending, Active and
        // Completed use the status section, and Error and Disabled share the error section.
        when (state) {
            is AlertWidgetState.Ready -> setupReadyState(context, views, widgetId)
            is AlertWidgetState.Countdown -> setupCountdownState(context, views, state, widgetId)
            is AlertWidgetState.Sending -> setupSendingState(views)
            is AlertWidgetState.AlertActive -> setupActiveState(views, state)
            is AlertWidgetState.AlertCompleted -> setupCompletedState(views, state)
            is AlertWidgetState.Error -> setupErrorState(context, views, state, widgetId)
            is AlertWidgetState.Disabled -> setupDisabledState(views, state)
        }
    }

    /**
     * État Ready - Prêt à envoyer
     */
    protected open fun setupReadyState(context: Context, views: RemoteViews, widgetId: Int) {
        views.setViewVisibility(R.id.widget_alert_circle, View.VISIBLE)
        
        // Clic pour démarrer l'alerte
        val startIntent = Intent(context, this::class.java).apply {
            action = ACTION_START_ALERT
            putExtra(EXTRA_WIDGET_ID, widgetId)
        }
        // Request codes are widgetId * 100 plus 0 for start, 1 for cancel and 2 for dismiss. This
        // keeps each PendingIntent separate per widget and action: widget 7 gets 700, 701 and 702.
        // FLAG_UPDATE_CURRENT swaps in the latest extras for a matching request.
        val startPendingIntent = android.app.PendingIntent.getBroadcast(
            context, widgetId * 100, startIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        // Only the Ready state puts a click handler on the whole main container. In other states,
        // taps land only where their own setup method attaches one.
        views.setOnClickPendingIntent(R.id.widget_main_container, startPendingIntent)
    }

    /**
     * État Countdown - Décompte
     */
    protected fun setupCountdownState(context: Context, views: RemoteViews, state: AlertWidgetState.Countdown, widgetId: Int) {
        views.setViewVisibility(R.id.widget_alert_circle, View.GONE)
        views.setViewVisibility(R.id.widget_countdown_layout, View.VISIBLE)
        // The big timer shows the bare number, and the caption repeats it with a seconds suffix.
        // With 3 seconds left, the caption reads "Envoi dans 3s".
        views.setTextViewText(R.id.widget_countdown_timer, state.secondsRemaining.toString())
        views.setTextViewText(R.id.widget_countdown_text, "Envoi dans ${state.secondsRemaining}s")
        
        // Clic pour annuler le countdown
        val cancelIntent = Intent(context, this::class.java).apply {
            action = ACTION_CANCEL_COUNTDOWN
            putExtra(EXTRA_WIDGET_ID, widgetId)
        }
        val cancelPendingIntent = android.app.PendingIntent.getBroadcast(
            context, widgetId * 100 + 1, cancelIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        // A tap anywhere on the countdown section cancels the send.
        views.setOnClickPendingIntent(R.id.widget_countdown_layout, cancelPendingIntent)
    }

    /**
     * État Sending - Envoi en cours
     */
    protected fun setupSendingState(views: RemoteViews) {
        views.setViewVisibility(R.id.widget_alert_circle, View.GONE)
        views.setViewVisibility(R.id.widget_status_layout, View.VISIBLE)
        views.setTextViewText(R.id.widget_status_label, "Envoi...")
        // Sending has no elapsed time yet, so the time text is set to blank rather than left at
        // the layout default.
        views.setTextViewText(R.id.widget_time_ago, "")
    }

    /**
     * État AlertActive - Alerte active
     */
    protected fun setupActiveState(views: RemoteViews, state: AlertWidgetState.AlertActive) {
        views.setViewVisibility(R.id.widget_alert_circle, View.GONE)
        views.setViewVisibility(R.id.widget_status_layout, View.VISIBLE)
        views.setTextViewText(R.id.widget_status_label, state.statusLabel)
        views.setTextViewText(R.id.widget_time_ago, state.timeAgo)
        
        // Mettre à jour la couleur de l'indicateur
        val indicatorDrawable = when (state.status.lowercase()) {
            "en_cours", "en cours" -> R.drawable.status_indicator_blue
            "lancé", "lancer" -> R.drawable.status_indicator_orange
            else -> R.drawable.status_indicator_orange
        }
        // setInt calls setBackgroundResource on the indicator view by name. The status is
        // lower-cased before matching, so "EN_COURS" turns blue. Every other value, including an
        // empty one, falls to orange.
        views.setInt(R.id.widget_status_indicator, "setBackgroundResource", indicatorDrawable)
    }

    /**
     * État AlertCompleted - Alerte terminée
     */
    protected fun setupCompletedState(views: RemoteViews, state: AlertWidgetState.AlertCompleted) {
        views.setViewVisibility(R.id.widget_alert_circle, View.GONE)
        views.setViewVisibility(R.id.widget_status_layout, View.VISIBLE)
        views.setTextViewText(R.id.widget_status_label, state.statusLabel)
        views.setTextViewText(R.id.widget_time_ago, state.completionTime)
        // A completed alert always shows the green indicator, whatever its label.
        views.setInt(R.id.widget_status_indicator, "setBackgroundResource", R.drawable.status_indicator_green)
    }

    /**
     * État Error - Erreur
     */
    protected fun setupErrorState(context: Context, views: RemoteViews, state: AlertWidgetState.Error, widgetId: Int) {
        views.setViewVisibility(R.id.widget_alert_circle, View.GONE)
        views.setViewVisibility(R.id.widget_error_layout, View.VISIBLE)
        views.setTextViewText(R.id.widget_error_text, state.message)
        
        // Clic pour dismiss l'erreur
        val dismissIntent = Intent(context, this::class.java).apply {
            action = ACTION_DISMISS_ERROR
            putExtra(EXTRA_WIDGET_ID, widgetId)
        }
        val dismissPendingIntent = android.app.PendingIntent.getBroadcast(
            context, widgetId * 100 + 2, dismissIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        // Tapping the error section sends ACTION_DISMISS_ERROR, which returns the widget to Ready.
        views.setOnClickPendingIntent(R.id.widget_error_layout, dismissPendingIntent)
    }

    /**
     * État Disabled - Widget désactivé
     */
    protected fun setupDisabledState(views: RemoteViews, state: AlertWidgetState.Disabled) {
        views.setViewVisibility(R.id.widget_alert_circle, View.GONE)
        views.setViewVisibility(R.id.widget_error_layout, View.VISIBLE)
        // Disabled reuses the error section to show its reason but attaches no click, so a tap
        // cannot dismiss it. It changes only when another state is written.
        views.setTextViewText(R.id.widget_error_text, state.reason)
    }

    // ========================================
    // 🎯 GESTIONNAIRES D'ÉVÉNEMENTS
    // ========================================

    /**
     * Gère le démarrage d'une alerte
     */
    protected fun handleStartAlert(context: Context, widgetId: Int) {
        Log.d(TAG, "🚨 Starting alert for widget ${getWidgetSize()} $widgetId")
        
        // Vérifier les prérequis
        val validationResult = validateAlertPrerequisites(context)
        // A non-null result is the message to show. The alert is not started, and the error is
        // saved so it survives later redraws.
        if (validationResult != null) {
            setWidgetState(context, widgetId, AlertWidgetState.Error(validationResult))
            updateWidgetDisplay(context, widgetId)
            return
        }
        
        // Démarrer le service countdown
        val intent = Intent(context, AlertWidgetService::class.java).apply {
            // On success this method writes no new state. The widget keeps its current display
            // until something else saves a state and redraws.
            action = "START_COUNTDOWN"
            putExtra(EXTRA_WIDGET_ID, widgetId)
        }
        
        try {
            // If the start call throws, the exception is caught and the widget shows a fixed error
            // message instead of crashing the receiver.
            ContextCompat.startForegroundService(context, intent)
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to start AlertWidgetService: ${e.message}")
            setWidgetState(context, widgetId, AlertWidgetState.Error("Impossible de démarrer le service"))
            updateWidgetDisplay(context, widgetId)
        }
    }

    /**
     * Gère l'annulation du countdown
     */
    protected fun handleCancelCountdown(context: Context, widgetId: Int) {
        Log.d(TAG, "⏹️ Canceling countdown for widget ${getWidgetSize()} $widgetId")
        
        // Arrêter le service
        val intent = Intent(context, AlertWidgetService::class.java)
        // The intent names only the service class and no widget id, so the call stops the service
        // as a whole.
        context.stopService(intent)
        
        // Remettre à Ready
        setWidgetState(context, widgetId, AlertWidgetState.Ready)
        // Without this redraw, the widget would keep showing the countdown even though Ready is
        // now saved.
        updateWidgetDisplay(context, widgetId)
    }

    /**
     * Gère le dismiss d'une erreur
     */
    protected fun handleDismissError(context: Context, widgetId: Int) {
        Log.d(TAG, "👋 Dismissing error for widget ${getWidgetSize()} $widgetId")
        // Dismissing an error writes Ready whatever the stored state was, then redraws so the
        // circle and its start click come back.
        setWidgetState(context, widgetId, AlertWidgetState.Ready)
        updateWidgetDisplay(context, widgetId)
    }

    // ========================================
    // 🔒 VALIDATION ET AFFICHAGE
    // ========================================

    /**
     * Valide les prérequis pour envoyer une alerte
     */
    protected fun validateAlertPrerequisites(context: Context): String? {
        // 1. Vérifier l'authentification
        val authService = AuthService.getInstance(context)
        // The checks run in order, and the first failure's message is returned. A device that is
        // both signed out and offline gets "Non connecté".
        if (authService.getCurrentToken() == null) {
            return "Non connecté"
        }
        
        // 2. Vérifier la connectivité
        val networkService = NetworkService.getInstance(context)
        // Comparing with != true treats a null connectivity value as offline.
        if (networkService.isConnected.value != true) {
            return "Pas de réseau"
        }
        
        // 3. Vérifier l'abonnement
        val subscriptionService = SubscriptionService.getInstance(context)
        val subscription = subscriptionService.subscriptionStatus.value
        // A null subscription status passes this check. Only a known status without the send
        // permission blocks the alert.
        if (subscription != null && !subscription.permissions.canSendAlerts) {
            return "Abonnement requis"
        }
        
        return null // Tout est OK
    }

    /**
     * Met à jour l'affichage d'un widget
     */
    protected fun updateWidgetDisplay(context: Context, widgetId: Int) {
        // Helper for the handlers, which lack the AppWidgetManager passed to onUpdate.
        val appWidgetManager = AppWidgetManager.getInstance(context)
        updateWidget(context, appWidgetManager, widgetId)
    }

    // ========================================
    // 💾 GESTION DES PRÉFÉRENCES
    // ========================================

    /**
     * Récupère l'état d'un widget depuis les préférences
     */
    protected fun getWidgetState(context: Context, widgetId: Int): AlertWidgetState {
        val prefs = getWidgetPreferences(context, widgetId)
        // The whole state lives under the single key "state". A missing key means the widget has
        // never stored a state.
        val stateJson = prefs.getString("state", null)
        
        return if (stateJson != null) {
            try {
                // Gson turns a JSON object into a map whose numbers come back as Double.
                // parseStateFromMap allows for that, and this cast is unchecked.
                val stateMap = gson.fromJson(stateJson, Map::class.java) as Map<String, Any?>
                parseStateFromMap(stateMap)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to parse widget state: ${e.message}")
                // A corrupt value is logged and shown as Ready but left in storage. It is replaced
                // only on the next setWidgetState.
                AlertWidgetState.Ready
            }
        } else {
            AlertWidgetState.Ready
        }
    }

    /**
     * Sauvegarde l'état d'un widget
     */
    protected fun setWidgetState(context: Context, widgetId: Int, state: AlertWidgetState) {
        val prefs = getWidgetPreferences(context, widgetId)
        val stateMap = serializeStateToMap(state)
        val stateJson = gson.toJson(stateMap)
        
        // apply() writes to disk in the background but updates the in-memory preferences at once.
        // A getWidgetState right after, as in the handlers, already sees the new state.
        prefs.edit().putString("state", stateJson).apply()
        Log.d(TAG, "💾 Saved widget ${getWidgetSize()} $widgetId state: ${state::class.simpleName}")
    }

    /**
     * Récupère les préférences d'un widget
     */
    protected fun getWidgetPreferences(context: Context, widgetId: Int): SharedPreferences {
        // Each widget gets its own preferences file, named from size and id. Size "small" with id
        // 12 gives "widget_small_12".
        val prefsName = "widget_${getWidgetSize()}_$widgetId"
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }

    /**
     * Nettoie les données d'un widget supprimé
     */
    protected fun clearWidgetData(context: Context, widgetId: Int) {
        val prefs = getWidgetPreferences(context, widgetId)
        // The keys are cleared but the file name stays reserved for that id. A reused id would
        // start from Ready.
        prefs.edit().clear().apply()
        Log.d(TAG, "🧹 Cleared data for widget ${getWidgetSize()} $widgetId")
    }

    /**
     * Sérialise un état en Map
     */
    protected fun serializeStateToMap(state: AlertWidgetState): Map<String, Any?> {
        // The "type" strings here must match the cases in parseStateFromMap. An unmatched tag is
        // read back as Ready.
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
     * Parse un état depuis une Map
     */
    protected fun parseStateFromMap(map: Map<String, Any?>): AlertWidgetState {
        // Missing or wrongly typed fields fall back to defaults instead of throwing. Empty strings
        // are used for the active and completed texts, and fixed French messages for error and
        // disabled.
        return when (map["type"] as? String) {
            "ready" -> AlertWidgetState.Ready
            "countdown" -> AlertWidgetState.Countdown(
                // Gson désérialise les nombres en Double
                secondsRemaining = (map["secondsRemaining"] as? Double)?.toInt() ?: 3
            )
            "sending" -> AlertWidgetState.Sending
            "active" -> AlertWidgetState.AlertActive(
                status = (map["status"] as? String) ?: "",
                statusLabel = (map["statusLabel"] as? String) ?: "",
                statusDescription = (map["statusDescription"] as? String) ?: "",
                statusColor = (map["statusColor"] as? String) ?: "",
                timeAgo = (map["timeAgo"] as? String) ?: "",
                alertId = (map["alertId"] as? String) ?: ""
            )
            "completed" -> AlertWidgetState.AlertCompleted(
                statusLabel = (map["statusLabel"] as? String) ?: "",
                completionTime = (map["completionTime"] as? String) ?: ""
            )
            "error" -> AlertWidgetState.Error(
                message = (map["message"] as? String) ?: "Erreur inconnue"
            )
            "disabled" -> AlertWidgetState.Disabled(
                reason = (map["reason"] as? String) ?: "Indisponible"
            )
            else -> {
                // An unknown or missing type is logged and treated as Ready, like a parse failure.
                Log.w(TAG, "Unknown widget state type: ${map["type"] as? String}")
                AlertWidgetState.Ready
            }
        }
    }
}
