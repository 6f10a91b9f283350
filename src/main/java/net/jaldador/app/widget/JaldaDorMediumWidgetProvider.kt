/*
 * Lays out the medium widget on top of the base provider's rendering. configureWidgetDisplay lets
 * the base class draw first and then, in every state except Ready, hides the logo and
 * call-to-action text without changing text sizes. setupReadyState restores the circle, logo and a
 * two-line call to action, and binds a tap on the main container to a start-alert broadcast
 * addressed to this provider class.
 */
package net.jaldador.app.widget

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

import net.jaldador.app.R

/**
 * Medium Widget Provider for JaldaDor
 * Shows the alert circle with logo and "LANCER UNE ALERTE ICI" text on two lines
 */
class JaldaDorMediumWidgetProvider : JaldaDorBaseWidgetProvider() {
    
    override fun getLayoutId(): Int = R.layout.widget_alert_guard_medium
    
    override fun getWidgetSize(): String = "medium"
    
    override fun configureWidgetDisplay(context: Context, views: RemoteViews, state: AlertWidgetState, widgetId: Int) {
        // Called before the overrides below so that, as RemoteViews applies actions in order,
        // these visibility changes win over anything the base set on the same views.
        super.configureWidgetDisplay(context, views, state, widgetId)
        
        when (state) {
            is AlertWidgetState.Ready -> {
                // Additional configuration handled by setupReadyState
            }
            
            is AlertWidgetState.Countdown -> {
                views.setViewVisibility(R.id.widget_logo, View.GONE)
                views.setViewVisibility(R.id.widget_action_text, View.GONE)
            }
            
            is AlertWidgetState.Sending, 
            is AlertWidgetState.AlertActive,
            is AlertWidgetState.AlertCompleted -> {
                views.setViewVisibility(R.id.widget_logo, View.GONE)
                views.setViewVisibility(R.id.widget_action_text, View.GONE)
            }
            
            is AlertWidgetState.Error -> {
                views.setViewVisibility(R.id.widget_logo, View.GONE)
                views.setViewVisibility(R.id.widget_action_text, View.GONE)
            }
            
            is AlertWidgetState.Disabled -> {
                views.setViewVisibility(R.id.widget_logo, View.GONE)
                views.setViewVisibility(R.id.widget_action_text, View.GONE)
            }
        }
    }
    
    override fun setupReadyState(context: Context, views: RemoteViews, widgetId: Int) {
        // Medium widget specific ready state
        views.setViewVisibility(R.id.widget_alert_circle, View.VISIBLE)
        views.setViewVisibility(R.id.widget_logo, View.VISIBLE)
        views.setViewVisibility(R.id.widget_action_text, View.VISIBLE)
        // The embedded newline forces the two-line form, unlike the large widget's single line.
        views.setTextViewText(R.id.widget_action_text, "LANCER UNE\nALERTE ICI")
        
        // Set main widget click for starting alert
        val startAlertIntent = Intent(context, javaClass).apply {
            action = JaldaDorWidgetProvider.ACTION_START_ALERT
            putExtra(JaldaDorWidgetProvider.EXTRA_WIDGET_ID, widgetId)
        }
        // widgetId * 100 gives each widget its own request code, so taps on two widgets keep
        // separate PendingIntents, each carrying its own widget id extra.
        val startAlertPendingIntent = android.app.PendingIntent.getBroadcast(
            context, widgetId * 100, startAlertIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_main_container, startAlertPendingIntent)
    }
}
