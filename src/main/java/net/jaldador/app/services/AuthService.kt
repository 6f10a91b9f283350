/*
 * Keeps the login session for the whole app through one shared instance. The token sits in a
 * preferences store, the current user sits as JSON in a second store, and both are mirrored into
 * state flows that observers collect. At construction, init restores the authenticated flag from a
 * saved token and reloads the user from JSON. login and logout change the stored token, the saved
 * user and the flags together. The other calls read the stored token and either fail or return
 * early when there is none.
 */
package net.jaldador.app.services

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.jaldador.app.models.User

/**
 * The constructor is private, so instances come only from getInstance, which passes the
 * application context rather than the caller's context.
 */
class AuthService private constructor(private val context: Context) {
    private val apiService = APIService.getInstance()
    private val gson = Gson()
    
    /**
     * The mutable flows stay private and only read-only views are exposed, so state changes only
     * through this class's methods.
     */
    private val _isAuthenticated = MutableStateFlow(false)
    val isAuthenticated: StateFlow<Boolean> = _isAuthenticated.asStateFlow()
    
    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()
    
    /**
     * Stays true only while login runs, because it is reset in finally even when login throws.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    // EncryptedSharedPreferences pour le token API
    // Fallback automatique si problème de KeyStore
    private val encryptedPrefs: SharedPreferences = try {
        EncryptedSharedPreferences.create(
            "secure_prefs",
            MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        Log.e("AuthService", "⚠️ EncryptedPreferences failed (Samsung KeyStore issue?), using normal prefs: ${e.message}")
        // Fallback vers SharedPreferences normales si KeyStore échoue
        context.getSharedPreferences("secure_prefs_fallback", Context.MODE_PRIVATE)
    }
    
    // Préférences normales pour les données utilisateur
    private val normalPrefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    
    /**
     * Each read and write goes to the store with nothing cached in memory. Setting null removes
     * the key, and apply writes to disk asynchronously.
     */
    private var token: String?
        get() = encryptedPrefs.getString("jwt_token", null)
        set(value) {
            if (value != null) {
                encryptedPrefs.edit().putString("jwt_token", value).apply()
            } else {
                encryptedPrefs.edit().remove("jwt_token").apply()
            }
        }
    
    /**
     * Runs before getInstance returns, so the first collectors see the restored state. A token
     * alone makes isAuthenticated true, so currentUser can be null while authenticated when the
     * saved JSON is missing or fails to parse.
     */
    init {
        // Synchroniser l'état d'authentification avec le token sauvegardé
        token?.let { 
            _isAuthenticated.value = true
            
            // Essayer de récupérer les données utilisateur sauvegardées
            normalPrefs.getString("saved_user_data", null)?.let { userData ->
                try {
                    val user = gson.fromJson(userData, User::class.java)
                    _currentUser.value = user
                    android.util.Log.d("AuthService", "🔐 Token et données utilisateur restaurés: ${user.identifiant}")
                } catch (e: Exception) {
                    android.util.Log.e("AuthService", "🔐 Erreur lors de la restauration des données utilisateur: $e")
                    // Supprimer les données corrompues
                    normalPrefs.edit().remove("saved_user_data").apply()
                }
            } ?: run {
                android.util.Log.d("AuthService", "🔐 Token trouvé mais pas de données utilisateur sauvegardées")
            }
        }
    }
    
    companion object {
        /**
         * Volatile together with the second null check inside synchronized lets racing first calls
         * create only one instance. Later calls return that instance and ignore the context they
         * pass.
         */
        @Volatile
        private var INSTANCE: AuthService? = null
        
        fun getInstance(context: Context): AuthService {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AuthService(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    /**
     * The token is stored before the user and the flag, so a collector reacting to isAuthenticated
     * becoming true can already read getCurrentToken. Any exception is logged and rethrown to the
     * caller.
     */
    suspend fun login(username: String, password: String) {
        Log.d("AuthService", "🚀 Starting login for user: $username")
        _isLoading.value = true
        try {
            Log.d("AuthService", "📡 Calling API login...")
            val (user, authToken) = apiService.login(username, password)
            Log.d("AuthService", "✅ API login success, user: ${user.identifiant}")
            Log.d("AuthService", "🔑 Token received")
            
            token = authToken
            Log.d("AuthService", "💾 Token saved to encrypted prefs")
            
            updateCurrentUser(user)
            Log.d("AuthService", "👤 User data updated")
            
            _isAuthenticated.value = true
            Log.d("AuthService", "✅ isAuthenticated set to TRUE")
            
            Log.d("AuthService", "✅ Connexion réussie pour ${user.identifiant}")
            
            // Programmer notification de bienvenue
            val notificationService = NotificationManagerService.getInstance(context)
            // Reached only after the token, the user and the flag are set, so a failed login
            // schedules nothing.
            notificationService.scheduleWelcomeNotification()
        } catch (error: Exception) {
            Log.e("AuthService", "❌ Erreur de connexion: ${error.message}", error)
            throw error
        } finally {
            _isLoading.value = false
        }
    }
    
    suspend fun logout() {
        val currentToken = token
        // The server logout is tried only when a token exists. Its failure is logged and
        // swallowed, so the local clearing below always runs.
        if (currentToken != null) {
            try {
                android.util.Log.d("AuthService", "🔐 Appel de l'API logout...")
                val response = apiService.logout(currentToken)
                android.util.Log.d("AuthService", "🔐 Réponse logout: $response")
            } catch (e: Exception) {
                android.util.Log.e("AuthService", "🔐 Erreur lors du logout API: ${e.message}", e)
            }
        }
        
        // Nettoyer les données locales (même si l'API échoue)
        token = null
        _currentUser.value = null
        
        // Supprimer les données utilisateur sauvegardées
        normalPrefs.edit().remove("saved_user_data").apply()
        
        // Cleared last, after the token and the saved user are gone, so collectors reacting to
        // false find no leftover session data.
        _isAuthenticated.value = false
        
        android.util.Log.d("AuthService", "🔐 Déconnexion effectuée (local + serveur)")
    }
    
    /**
     * Recomputes the flag from the stored token. It clears the user only when there is no token
     * and never reloads a user.
     */
    fun checkAuthenticationStatus() {
        val savedToken = token
        _isAuthenticated.value = savedToken != null
        
        if (savedToken == null) {
            _currentUser.value = null
        }
    }
    
    /**
     * Sets the flow, then saves the JSON under the key that init reads back on the next
     * construction.
     */
    fun updateCurrentUser(user: User) {
        _currentUser.value = user
        
        // Sauvegarder les données utilisateur pour persistance
        val userData = gson.toJson(user)
        normalPrefs.edit().putString("saved_user_data", userData).apply()
        
        android.util.Log.d("AuthService", "👤 Données utilisateur mises à jour: ${user.identifiant}")
    }
    
    fun getCurrentToken(): String? = token
    
    /**
     * Throws a plain Exception when there is no token. A missing coordinate is sent as 0.0, so
     * sendAlert(latitude = 48.8) sends 48.8 and 0.0.
     */
    suspend fun sendAlert(latitude: Double? = null, longitude: Double? = null): Map<String, Any> {
        val authToken = getCurrentToken() ?: throw Exception("Non authentifié")
        
        return APIService.getInstance().sendAlert(
            token = authToken,
            latitude = latitude ?: 0.0,
            longitude = longitude ?: 0.0
        )
    }
    
    suspend fun updateAlertLocation(alertId: String, latitude: Double, longitude: Double): Map<String, Any> {
        val authToken = getCurrentToken() ?: throw Exception("Non authentifié")
        
        return APIService.getInstance().updateAlertLocation(authToken, alertId, latitude, longitude)
    }
    
    /**
     * Returns silently without a token. A null response leaves the current user unchanged, and
     * errors are logged rather than thrown.
     */
    suspend fun refreshUserData() {
        val authToken = getCurrentToken() ?: return
        
        try {
            android.util.Log.d("AuthService", "🔄 Actualisation des données utilisateur...")
            val userData = apiService.getUserData(authToken)
            if (userData != null) {
                updateCurrentUser(userData)
                android.util.Log.d("AuthService", "✅ Données utilisateur actualisées: ${userData.identifiant}")
            }
        } catch (e: Exception) {
            android.util.Log.e("AuthService", "❌ Erreur lors de l'actualisation des données: ${e.message}")
        }
    }
}
