package net.jaldador.app.widget

import android.appwidget.AppWidgetProvider

/**
 * AppWidgetProvider holding the shared intent actions and extras for JaldaDor launch widgets
 */
class JaldaDorWidgetProvider : AppWidgetProvider() {
    
    companion object {
        const val TAG = "AlertWidget"
        
        // Intent actions for widget interactions
        const val ACTION_START_ALERT = "net.jaldador.app.widget.START_ALERT"
        /**
         * These action strings must match the intent filters the providers register, or the
         * broadcasts are never delivered.
         */
        const val ACTION_CANCEL_COUNTDOWN = "net.jaldador.app.widget.CANCEL_COUNTDOWN"
        const val ACTION_UPDATE_WIDGET = "net.jaldador.app.widget.UPDATE_WIDGET"
        const val ACTION_DISMISS_ERROR = "net.jaldador.app.widget.DISMISS_ERROR"
        
        // Extra keys for intents
        const val EXTRA_WIDGET_ID = "widget_id"
        const val EXTRA_WIDGET_SIZE = "widget_size"
    }
}
