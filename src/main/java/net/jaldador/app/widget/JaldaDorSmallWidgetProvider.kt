/*
 * Lays out the small widget, which keeps the base provider's rendering for every state except
 * Error, where the message is shortened. setupReadyState shows only the alert circle and binds a
 * tap on the main container to a start-alert broadcast sent back to this provider.
 * getTruncatedErrorMessage maps long messages to short labels by keyword, or cuts them to 15
 * characters.
 */
package net.jaldador.app.widget

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

import net.jaldador.app.R

/**
 * Small Widget Provider for JaldaDor
 * Shows just the alert circle with minimal interaction
 */
class JaldaDorSmallWidgetProvider : JaldaDorBaseWidgetProvider() {
    
    override fun getLayoutId(): Int = R.layout.widget_alert_guard_small
    
    override fun getWidgetSize(): String = "small"
    
    override fun configureWidgetDisplay(context: Context, views: RemoteViews, state: AlertWidgetState, widgetId: Int) {
        super.configureWidgetDisplay(context, views, state, widgetId)
        
        when (state) {
            is AlertWidgetState.Ready -> {
            }
            
            is AlertWidgetState.Countdown -> {
            }
            
            is AlertWidgetState.Sending -> {
            }
            
            is AlertWidgetState.AlertActive -> {
            }
            
            is AlertWidgetState.AlertCompleted -> {
            }
            
            is AlertWidgetState.Error -> {
                // Small widget truncates error messages
                val truncatedMessage = getTruncatedErrorMessage(state.message)
                // Set after super so this short text replaces whatever error text the base wrote.
                views.setTextViewText(R.id.widget_error_text, truncatedMessage)
            }
            
            is AlertWidgetState.Disabled -> {
            }
        }
    }
    
    override fun setupReadyState(context: Context, views: RemoteViews, widgetId: Int) {
        // Small widget specific ready state
        views.setViewVisibility(R.id.widget_alert_circle, View.VISIBLE)
        
        // Set main widget click for starting alert
        val startAlertIntent = Intent(context, javaClass).apply {
            action = JaldaDorWidgetProvider.ACTION_START_ALERT
            putExtra(JaldaDorWidgetProvider.EXTRA_WIDGET_ID, widgetId)
        }
        val startAlertPendingIntent = android.app.PendingIntent.getBroadcast(
            context, widgetId * 100, startAlertIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_main_container, startAlertPendingIntent)
    }
    
    /**
     * Truncates error messages for small widget display
     */
    private fun getTruncatedErrorMessage(message: String): String {
        // Checks run in order and are case-sensitive: a message of 15 characters or fewer,
        // including an empty one, is kept as is; otherwise keywords pick a label, so "Erreur de
        // connexion au serveur" becomes "Réseau".
        return when {
            message.length <= 15 -> message
            message.contains("connexion") || message.contains("réseau") -> "Réseau"
            message.contains("connecté") || message.contains("auth") -> "Non connecté"
            // Any long message that matches none of the keywords keeps its first 15 characters
            // plus three dots, so "Une erreur inattendue est survenue" becomes "Une erreur
            // inat...".
            message.contains("abonnement") -> "Abonnement"
            else -> "${message.take(15)}..."
        }
    }
}
