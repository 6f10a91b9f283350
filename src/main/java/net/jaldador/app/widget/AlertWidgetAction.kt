/*
 * Enumerates widget actions, each tied to a string; fromString maps a string back to its constant
 * by exact match and returns null when none matches.
 */
package net.jaldador.app.widget

/**
 * Actions that can be performed on the widget
 */
enum class AlertWidgetAction(private val action: String) {
    START_ALERT("START_ALERT"),
    CANCEL_COUNTDOWN("CANCEL_COUNTDOWN"),
    UPDATE_STATUS("UPDATE_STATUS"),
    REFRESH_WIDGET("REFRESH_WIDGET"),
    DISMISS_ERROR("DISMISS_ERROR"),
    RESET_WIDGET("RESET_WIDGET");
    
    companion object {
        fun fromString(action: String): AlertWidgetAction? {
            return values().find { it.action == action }
        }
    }
    
    fun getAction(): String = action
}
