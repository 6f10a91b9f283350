/*
 * Ends alertStatusService's status monitoring when the DisposableEffect returning this object
 * leaves composition or its keys change.
 */
package net.jaldador.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import net.jaldador.app.services.AlertStatusService

class AlertScreenStatusMonitoringEffect(
    private val alertStatusService: AlertStatusService
) : DisposableEffectResult {
    override fun dispose() {
        alertStatusService.stopStatusMonitoring()
    }
}
