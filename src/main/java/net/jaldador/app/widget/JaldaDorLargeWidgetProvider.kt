/*
 * Lays out the large widget by refining the base provider's rendering for each alert state.
 * configureWidgetDisplay lets the base class draw first, then hides the logo and action text
 * outside Ready and enlarges the text of the countdown, status and error views. setupReadyState
 * shows the circle, logo and single-line call to action, and wires a tap on the whole widget to a
 * start-alert broadcast sent back to this provider.
 */
package net.jaldador.app.widget

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

import net.jaldador.app.R

/**
 * Large Widget Provider for JaldaDor
 * Shows the alert circle with logo and "LANCER UNE ALERTE ICI" text
 */
class JaldaDorLargeWidgetProvider : JaldaDorBaseWidgetProvider() {
    
    override fun getLayoutId(): Int = R.layout.widget_alert_guard_large
    
    override fun getWidgetSize(): String = "large"
    
    override fun configureWidgetDisplay(context: Context, views: RemoteViews, state: AlertWidgetState, widgetId: Int) {
        // Runs first so the visibility and text sizes recorded below come later in the RemoteViews
        // action list and replace any value the base set on the same views.
        super.configureWidgetDisplay(context, views, state, widgetId)
        
        when (state) {
            is AlertWidgetState.Ready -> {
                // Handled by setupReadyState
            }
            
            is AlertWidgetState.Countdown -> {
                views.setViewVisibility(R.id.widget_logo, View.GONE)
                views.setViewVisibility(R.id.widget_action_text, View.GONE)
                // Sizes are in SP, so they scale with the user's font setting; the countdown
                // number is three times the size of its label (48 against 16).
                views.setTextViewTextSize(R.id.widget_countdown_timer, android.util.TypedValue.COMPLEX_UNIT_SP, 48f)
                views.setTextViewTextSize(R.id.widget_countdown_text, android.util.TypedValue.COMPLEX_UNIT_SP, 16f)
            }
            
            is AlertWidgetState.Sending, 
            is AlertWidgetState.AlertActive,
            is AlertWidgetState.AlertCompleted -> {
                views.setViewVisibility(R.id.widget_logo, View.GONE)
                views.setViewVisibility(R.id.widget_action_text, View.GONE)
                views.setTextViewTextSize(R.id.widget_status_label, android.util.TypedValue.COMPLEX_UNIT_SP, 18f)
                views.setTextViewTextSize(R.id.widget_time_ago, android.util.TypedValue.COMPLEX_UNIT_SP, 14f)
            }
            
            is AlertWidgetState.Error -> {
                views.setViewVisibility(R.id.widget_logo, View.GONE)
                views.setViewVisibility(R.id.widget_action_text, View.GONE)
                views.setTextViewTextSize(R.id.widget_error_text, android.util.TypedValue.COMPLEX_UNIT_SP, 16f)
            }
            
            is AlertWidgetState.Disabled -> {
                views.setViewVisibility(R.id.widget_logo, View.GONE)
                views.setViewVisibility(R.id.widget_action_text, View.GONE)
            }
        }
    }
    
    override fun setupReadyState(context: Context, views: RemoteViews, widgetId: Int) {
        // Large widget specific ready state
        views.setViewVisibility(R.id.widget_alert_circle, View.VISIBLE)
        views.setViewVisibility(R.id.widget_logo, View.VISIBLE)
        views.setViewVisibility(R.id.widget_action_text, View.VISIBLE)
        views.setTextViewText(R.id.widget_action_text, "LANCER UNE ALERTE ICI")
        
        // Set main widget click for starting alert
        val startAlertIntent = Intent(context, javaClass).apply {
            action = JaldaDorWidgetProvider.ACTION_START_ALERT
            putExtra(JaldaDorWidgetProvider.EXTRA_WIDGET_ID, widgetId)
        }
        // The request code widgetId * 100 (widget 7 gives 700) keeps each widget's PendingIntent
        // distinct, since intents differing only in extras would otherwise match and
        // FLAG_UPDATE_CURRENT would overwrite one widget's id with another's.
        val startAlertPendingIntent = android.app.PendingIntent.getBroadcast(
            context, widgetId * 100, startAlertIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_main_container, startAlertPendingIntent)
    }
}
