/*
 * Describes an alert's reported status with its timing, position, display info and elapsed
 * duration, plus derived flags for hiding and progress.
 */
package net.jaldador.app.models

import java.util.Date

data class AlertStatus(
    val id: String,
    val status: String,
    val dateCreation: Date,
    val localSentTime: Date?,
    val localStatusChangeTime: Date?,
    val latitude: Double,
    val longitude: Double,
    val statusInfo: StatusInfo,
    val duration: Duration
) {
        val shouldBeHidden: Boolean get() {
        val now = System.currentTimeMillis()
        // Integer division truncates, so 23h59 since creation gives 23 and the alert stays
        // visible.
        val diffInHours: Long = (now - this.dateCreation.time) / (1000 * 60 * 60)
        return diffInHours >= 24
    }
    data class StatusInfo(
        val label: String,
        val description: String,
        val color: String,
        val nextStatus: String?
    )

    data class Duration(
        val seconds: Int,
        val minutes: Double,
        val formatted: String
    )

    /**
     * Matches several spellings, accented or not, with exact case-sensitive comparison.
     */
    val isInProgress: Boolean get() = status == "lancer" || status == "lancé" || status == "en cours" || status == "en_cours"
    /**
     * A status matching neither flag counts as neither in progress nor completed.
     */
    val isCompleted: Boolean get() = status == "cloture" || status == "clôturé" || status == "terminé"
}
