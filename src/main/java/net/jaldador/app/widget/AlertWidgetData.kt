/*
 * Holds a snapshot of the widget's state with an optional alert id and timestamps, and provides a
 * default that starts from Ready.
 */
package net.jaldador.app.widget

import java.util.Date

/**
 * Complete widget state data
 */
data class AlertWidgetData(
    val state: AlertWidgetState,
    val currentAlertId: String? = null,
    val alertStartTime: Date? = null,
    val lastStatusCheck: Date? = null
) {
    companion object {
        fun getDefault(): AlertWidgetData {
            return AlertWidgetData(
                state = AlertWidgetState.Ready
            )
        }
    }
}
