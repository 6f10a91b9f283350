/*
 * Works as a DisposableEffect cleanup that unregisters the same observer instance from the owner's
 * lifecycle once the effect leaves composition.
 */
package net.jaldador.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class AlertScreenLifecycleObserverEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
