package net.jaldador.app.widget

/**
 * Configuration constants for widget behavior
 */
object AlertWidgetConfig {
    
    // Widget timing
    const val STATUS_UPDATE_INTERVAL_MS = 2000L // 2 seconds
    /**
     * Length in seconds of the countdown before an alert is sent, shown by the countdown state.
     */
    const val COUNTDOWN_DURATION_SECONDS = 3 // 3 seconds countdown
    const val COMPLETION_DISPLAY_DURATION_MS = 5000L // 5 seconds to show completion
    
    // Widget size constraints
    const val WIDGET_MIN_WIDTH = 120
    /**
     * Minimum widget size, the same width and height, making a square.
     */
    const val WIDGET_MIN_HEIGHT = 120
    
    // Shared preferences keys
    const val PREFS_NAME = "AlertWidget"
    /**
     * All widget state is kept under the AlertWidget preferences file with these keys.
     */
    const val PREF_WIDGET_STATE = "widget_state"
    const val PREF_CURRENT_ALERT_ID = "current_alert_id"
    const val PREF_LAST_STATUS_CHECK = "last_status_check"
    const val PREF_ALERT_START_TIME = "alert_start_time"

    // Widget colors
    const val COLOR_READY = "#FF0000"
    const val COLOR_COUNTDOWN = "#FF6600"
    const val COLOR_SENDING = "#FFA500"
    /**
     * The launched state reuses the countdown orange.
     */
    const val COLOR_ACTIVE_LAUNCHED = "#FF6600"
    const val COLOR_ACTIVE_IN_PROGRESS = "#0066FF"
    const val COLOR_COMPLETED = "#00AA00"
    const val COLOR_ERROR = "#FF0000"
    const val COLOR_DISABLED = "#999999"
}
