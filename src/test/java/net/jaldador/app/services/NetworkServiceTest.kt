/*
 * Checks that NetworkService follows connectivity through one registered callback, which the test
 * drives by hand through the shadowed ConnectivityManager, and removes that callback on
 * stopMonitoring.
 */
package net.jaldador.app.services

import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class NetworkServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun followsConnectivityLostAndRegained() {
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val service = NetworkService.getInstance(context)
        // Robolectric's default network counts as connected when the service is created.
        assertTrue(service.isConnected.value)

        val callbacks = connectivity.networkCallbacks
        // Creating the service registers exactly one callback.
        assertEquals(1, callbacks.size)
        val network = ShadowNetwork.newInstance(1)
        callbacks.forEach { it.onLost(network) }
        assertFalse(service.isConnected.value)
        callbacks.forEach { it.onAvailable(network) }
        assertTrue(service.isConnected.value)

        // stopMonitoring must unregister the callback it added.
        service.stopMonitoring()
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }
}
