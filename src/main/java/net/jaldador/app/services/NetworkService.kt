/*
 * Keeps one app-wide live flag for whether the device's default network is connected. The flag
 * starts from the active network at creation. A default-network callback registered in init then
 * updates it: available sets true, lost sets false, and a capability change sets whether internet
 * is offered. stopMonitoring unregisters the callback and clears the singleton, so the next
 * getInstance builds an instance that monitors again.
 */
package net.jaldador.app.services

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * État de la connexion, suivi en direct sur le réseau par défaut de l'appareil
 */
class NetworkService private constructor(private val context: Context) {

    companion object {
        /**
         * Volatile lets the unlocked first read in getInstance see an instance that another thread
         * fully published.
         */
        @Volatile
        private var INSTANCE: NetworkService? = null

        fun getInstance(context: Context): NetworkService {
            return INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two racing callers from each
                // building an instance; the application context keeps no Activity alive.
                INSTANCE ?: NetworkService(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // Valeur de départ : le réseau actif au moment de la création
    @Suppress("DEPRECATION")
    private val _isConnected = MutableStateFlow(connectivityManager.activeNetworkInfo?.isConnected == true)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    init {
        // Nobody calls a start: the service follows the network from its creation on.
        startMonitoring()
    }

    private fun startMonitoring() {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d("NetworkService", "🌐 Réseau disponible")
                _isConnected.value = true
            }

            override fun onLost(network: Network) {
                Log.d("NetworkService", "📴 Réseau perdu")
                _isConnected.value = false
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                // A network that stays up but loses internet capability sets the flag false, and
                // it stays false until a later callback sets it true.
                _isConnected.value = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        }
        try {
            connectivityManager.registerDefaultNetworkCallback(callback)
            // Stored only after registration succeeds, so stopMonitoring never unregisters a
            // callback that was never registered.
            networkCallback = callback
        } catch (e: Exception) {
            Log.e("NetworkService", "❌ Suivi du réseau impossible", e)
        }
    }

    fun stopMonitoring() {
        networkCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                Log.w("NetworkService", "⚠️ Callback réseau déjà retiré: ${e.message}")
            }
        }
        networkCallback = null
        // The next getInstance builds a service that follows the network again.
        synchronized(NetworkService) {
            // The identity check keeps a stopped old instance from clearing a newer one that
            // getInstance already built.
            if (INSTANCE === this) INSTANCE = null
        }
        Log.d("NetworkService", "🛑 Suivi du réseau arrêté")
    }
}
