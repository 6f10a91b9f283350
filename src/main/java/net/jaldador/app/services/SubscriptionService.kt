/*
 * Keeps a shared, observable snapshot of the logged-in user's subscription and refreshes it from
 * the backend. Checks run once on start and then every five minutes on an IO coroutine scope.
 * checkSubscription takes the current user from AuthService and posts their identifiant to
 * check_subscription_by_id.php. It parses the JSON "data" object into a SubscriptionStatus and
 * publishes it through subscriptionStatus. It then merges names, email and subscription back into
 * the AuthService user and passes valid, dated subscriptions to NotificationManagerService.
 * isChecking is true while a check runs, and cleanup cancels the scope for good.
 */
package net.jaldador.app.services

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonObject

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import net.jaldador.app.config.AppConfig
import net.jaldador.app.models.Abonnement
import net.jaldador.app.models.SubscriptionStatus
import net.jaldador.app.models.User

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The private constructor means instances come only from getInstance, so every caller shares one
 * scope, one HTTP client and the same state flows.
 */
class SubscriptionService private constructor(private val context: Context) {
    
    companion object {
        @Volatile
        private var INSTANCE: SubscriptionService? = null
        
        /**
         * Storing applicationContext rather than the given context keeps the singleton from
         * holding an Activity for the life of the process.
         */
        fun getInstance(context: Context): SubscriptionService {
            // The fast path returns without locking once the instance is set. The second null
            // check inside synchronized stops two threads that both saw null from building two
            // instances.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SubscriptionService(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    private val gson = Gson()
    /**
     * Connect and read may each wait up to 30 seconds before the call throws, and
     * checkSubscription catches and logs that exception.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    
    /**
     * The property is read on every access, so changing it affects the next request without
     * recreating the service. The value is joined directly to a file name, so it must end with a
     * slash.
     */
    private val baseURL: String
        get() = System.getProperty(AppConfig.API_BASE_URL_PROPERTY) ?: "https://backend.example/m2/api/"
    
    // Coroutines pour la vérification périodique
    private var checkJob: Job? = null
    /**
     * SupervisorJob stops one failing child from cancelling the scope, so the one-shot check and
     * the loop fail independently.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    /**
     * The value is null until the first successful check. A failed check leaves the previous value
     * in place, so observers keep the last known status rather than seeing a reset.
     */
    private val _subscriptionStatus = MutableStateFlow<SubscriptionStatus?>(null)
    val subscriptionStatus: StateFlow<SubscriptionStatus?> = _subscriptionStatus.asStateFlow()
    
    private val _isChecking = MutableStateFlow(false)
    val isChecking: StateFlow<Boolean> = _isChecking.asStateFlow()
    
    // Démarrer la vérification périodique des abonnements (toutes les 5 minutes)
    fun startPeriodicCheck() {
        // Cancelling the previous loop first keeps repeated calls from stacking loops. The
        // one-shot check launched below is not stored in checkJob and cannot be cancelled by
        // stopPeriodicCheck.
        stopPeriodicCheck()
        
        // Vérification immédiate au démarrage
        serviceScope.launch {
            checkSubscription()
        }
        
        // Vérification périodique toutes les 5 minutes
        checkJob = serviceScope.launch {
            // isActive ends the loop once the job is cancelled, and delay throws on cancellation,
            // so stopPeriodicCheck can stop the loop mid-wait.
            while (isActive) {
                // 5 * 60 * 1000 = 300000 ms between the end of one check and the start of the
                // next, so slow requests push later checks back.
                delay(5 * 60 * 1000) // 5 minutes
                checkSubscription()
            }
        }
        
        Log.d("SubscriptionService", "📊 Service d'abonnement démarré - Vérification toutes les 5 minutes")
    }
    
    // Arrêter la vérification périodique
    fun stopPeriodicCheck() {
        checkJob?.cancel()
        checkJob = null
    }
    
    // Vérifier l'abonnement de l'utilisateur connecté
    suspend fun checkSubscription() {
        // The user is read at call time, so a check fired after logout finds no user.
        val authService = AuthService.getInstance(context)
        val currentUser = authService.currentUser.value
        
        // With no user, the method returns before touching isChecking or subscriptionStatus, so
        // the last published status stays visible.
        if (currentUser == null) {
            Log.e("SubscriptionService", "❌ Pas d'utilisateur connecté pour vérifier l'abonnement")
            return
        }
        
        // The flag is set before any network work, so observers see true for the whole request.
        withContext(Dispatchers.Main) {
            _isChecking.value = true
        }
        
        try {
            val identifiant = currentUser.identifiant
            val status = fetchSubscriptionStatus(identifiant)
            
            withContext(Dispatchers.Main) {
                _subscriptionStatus.value = status
            }
            
            Log.d("SubscriptionService", "✅ Statut d'abonnement mis à jour:")
            Log.d("SubscriptionService", "   Type: ${status.subscription.type}")
            Log.d("SubscriptionService", "   Valide: ${status.subscription.valid}")
            Log.d("SubscriptionService", "   Catégorie: ${status.statusCategory}")
            Log.d("SubscriptionService", "   Message: ${status.userMessage}")
            
            // Mettre à jour les données utilisateur si nécessaire
            updateUserDataIfNeeded(status)
            
        } catch (e: Exception) {
            // Any exception from the request, parsing or user update is logged and swallowed here.
            // The loop's next iteration still runs, and the previous status stays published.
            Log.e("SubscriptionService", "❌ Erreur lors de la vérification d'abonnement: $e")
        } finally {
            // NonCancellable: a cancelled check must still clear the flag; withContext would throw first.
            withContext(NonCancellable + Dispatchers.Main) {
                _isChecking.value = false
            }
        }
    }
    
    // Appel API pour récupérer le statut d'abonnement
    private suspend fun fetchSubscriptionStatus(identifiant: String): SubscriptionStatus {
        // execute() blocks the calling thread, so the request runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val url = "${baseURL}check_subscription_by_id.php"
            // For identifiant "abc" the body sent is {"identifiant":"abc"}.
            val requestBody = JsonObject().apply {
                addProperty("identifiant", identifiant)
            }
            
            Log.d("SubscriptionService", "📊 SUBSCRIPTION CHECK REQUEST:")
            Log.d("SubscriptionService", "URL: $url")
            Log.d("SubscriptionService", "Body: $requestBody")
            
            val request = Request.Builder()
                .url(url)
                .post(requestBody.toString().toRequestBody("application/json".toMediaType()))
                .build()
            
            val response = client.newCall(request).execute()
            
            Log.d("SubscriptionService", "📊 SUBSCRIPTION CHECK RESPONSE:")
            Log.d("SubscriptionService", "Status Code: ${response.code}")
            
            // The body is read before the status check so that error bodies are logged too.
            // string() consumes the body, so it is read only here.
            val responseBody = response.body?.string()
            Log.d("SubscriptionService", "Response Data: $responseBody")
            
            // A non-2xx status throws even if the body holds valid JSON, so the server's error
            // message is not parsed in that case.
            if (!response.isSuccessful) {
                throw Exception("Erreur HTTP ${response.code}")
            }
            
            if (responseBody.isNullOrEmpty()) {
                throw Exception("Réponse vide du serveur")
            }
            
            // A body that is not a JSON object makes Gson throw, and that failure reaches the
            // catch in checkSubscription.
            val jsonResponse = gson.fromJson(responseBody, JsonObject::class.java)
            
            // For example, {"error":true,"message":"X"} throws "❌ X". With error true and no
            // message key, the text is "Erreur inconnue".
            if (jsonResponse.has("error") && jsonResponse.get("error").asBoolean) {
                val errorMessage = jsonResponse.get("message")?.asString ?: "Erreur inconnue"
                throw Exception("❌ $errorMessage")
            }
            
            // getAsJsonObject returns null when "data" is absent, which this check turns into an
            // explicit exception.
            val data = jsonResponse.getAsJsonObject("data")
            if (data == null) {
                throw Exception("Données manquantes dans la réponse")
            }
            
            // Parser les données
            parseSubscriptionStatus(data)
        }
    }
    
    // Parser les données de réponse en objet SubscriptionStatus
    private fun parseSubscriptionStatus(data: JsonObject): SubscriptionStatus {
        // user, subscription and permissions are required. If one is absent, its object is null
        // and the first has() call on it throws, failing the whole check. Each field that is
        // absent or JSON null falls back to 0 or "", so "nom": null gives "".
        val userObj = data.getAsJsonObject("user")
        val user = SubscriptionStatus.UserInfo(
            id = if (userObj.has("id") && !userObj.get("id").isJsonNull) userObj.get("id").asInt else 0,
            identifiant = if (userObj.has("identifiant") && !userObj.get("identifiant").isJsonNull) userObj.get("identifiant").asString else "",
            nom = if (userObj.has("nom") && !userObj.get("nom").isJsonNull) userObj.get("nom").asString else "",
            prenom = if (userObj.has("prenom") && !userObj.get("prenom").isJsonNull) userObj.get("prenom").asString else "",
            email = if (userObj.has("email") && !userObj.get("email").isJsonNull) userObj.get("email").asString else "",
            status = if (userObj.has("status") && !userObj.get("status").isJsonNull) userObj.get("status").asString else "",
            type = if (userObj.has("type") && !userObj.get("type").isJsonNull) userObj.get("type").asString else ""
        )
        
        val subObj = data.getAsJsonObject("subscription")
        // details is optional: absent or null gives a null details object rather than one filled
        // with defaults.
        val details = if (subObj.has("details") && !subObj.get("details").isJsonNull) {
            val detailsObj = subObj.getAsJsonObject("details")
            SubscriptionStatus.Subscription.SubscriptionDetails(
                id = if (detailsObj.has("id") && !detailsObj.get("id").isJsonNull) detailsObj.get("id").asInt else 0,
                durationMonths = if (detailsObj.has("duration_months") && !detailsObj.get("duration_months").isJsonNull) detailsObj.get("duration_months").asInt else 0,
                personsCount = if (detailsObj.has("persons_count") && !detailsObj.get("persons_count").isJsonNull) detailsObj.get("persons_count").asInt else 0,
                pricePaid = if (detailsObj.has("price_paid") && !detailsObj.get("price_paid").isJsonNull) detailsObj.get("price_paid").asInt else 0,
                startDate = if (detailsObj.has("start_date") && !detailsObj.get("start_date").isJsonNull) detailsObj.get("start_date").asString else "",
                endDate = if (detailsObj.has("end_date") && !detailsObj.get("end_date").isJsonNull) detailsObj.get("end_date").asString else ""
            )
        } else null
        
        // expirationDate and daysRemaining stay null instead of taking a default, so callers can
        // tell a missing date from a real value. valid defaults to false.
        val subscription = SubscriptionStatus.Subscription(
            type = if (subObj.has("type") && !subObj.get("type").isJsonNull) subObj.get("type").asString else "",
            status = if (subObj.has("status") && !subObj.get("status").isJsonNull) subObj.get("status").asString else "",
            valid = if (subObj.has("valid") && !subObj.get("valid").isJsonNull) subObj.get("valid").asBoolean else false,
            expirationDate = if (subObj.has("expiration_date") && !subObj.get("expiration_date").isJsonNull) subObj.get("expiration_date").asString else null,
            daysRemaining = if (subObj.has("days_remaining") && !subObj.get("days_remaining").isJsonNull) subObj.get("days_remaining").asInt else null,
            coverage = if (subObj.has("coverage") && !subObj.get("coverage").isJsonNull) subObj.get("coverage").asString else "",
            coverageDescription = if (subObj.has("coverage_description") && !subObj.get("coverage_description").isJsonNull) subObj.get("coverage_description").asString else "",
            details = details
        )
        
        // Each permission defaults to false when missing, so an incomplete response grants neither
        // alerts nor services.
        val permObj = data.getAsJsonObject("permissions")
        val permissions = SubscriptionStatus.Permissions(
            canSendAlerts = if (permObj.has("can_send_alerts") && !permObj.get("can_send_alerts").isJsonNull) permObj.get("can_send_alerts").asBoolean else false,
            canAccessServices = if (permObj.has("can_access_services") && !permObj.get("can_access_services").isJsonNull) permObj.get("can_access_services").asBoolean else false,
            alertRestriction = if (permObj.has("alert_restriction") && !permObj.get("alert_restriction").isJsonNull) permObj.get("alert_restriction").asString else null
        )
        
        return SubscriptionStatus(
            user = user,
            subscription = subscription,
            permissions = permissions,
            statusCategory = if (data.has("status_category") && !data.get("status_category").isJsonNull) data.get("status_category").asString else "",
            userMessage = if (data.has("user_message") && !data.get("user_message").isJsonNull) data.get("user_message").asString else ""
        )
    }
    
    // Mettre à jour les données utilisateur si nécessaire
    private suspend fun updateUserDataIfNeeded(status: SubscriptionStatus) {
        // The user is read again rather than reusing the one checkSubscription saw, so a logout
        // during the request makes this return without writing anything.
        val authService = AuthService.getInstance(context)
        val currentUser = authService.currentUser.value ?: return
        
        // Convertir le statut d'abonnement en objet Abonnement pour User
        val abonnement = if (status.subscription.valid) {
            Abonnement(
                type = status.subscription.type,
                valide = status.subscription.valid,
                statut = status.subscription.status,
                expiration = status.subscription.expirationDate
            )
        } else {
            null
        }
        
        // The parser turns missing names into "", so ifEmpty keeps the local value in that case.
        // For example, a server nom of "" with a local nom of "Dupont" stays "Dupont".
        val updatedUser = currentUser.copy(
            nom = status.user.nom.ifEmpty { currentUser.nom },
            prenom = status.user.prenom.ifEmpty { currentUser.prenom },
            email = status.user.email.ifEmpty { currentUser.email },
            abonnement = abonnement
        )
        
        authService.updateCurrentUser(updatedUser)
        Log.d("SubscriptionService", "📊 Données utilisateur mises à jour - Abonnement valide: ${status.subscription.valid}")
        
        // Programmer les notifications d'expiration
        scheduleSubscriptionNotifications(status)
    }
    
    // Programmer les notifications d'expiration de l'abonnement
    private fun scheduleSubscriptionNotifications(status: SubscriptionStatus) {
        // Notification errors are caught here and logged separately, after the status is already
        // published and the user already updated.
        try {
            val notificationManager = NotificationManagerService.getInstance(context)
            
            // Programmer les notifications seulement si l'abonnement est valide et a une date d'expiration
            if (status.subscription.valid && !status.subscription.expirationDate.isNullOrEmpty()) {
                Log.d("SubscriptionService", "🔔 Programmation des notifications personnalisées pour expiration: ${status.subscription.expirationDate}")
                notificationManager.scheduleSubscriptionNotifications(status)
            } else {
                Log.d("SubscriptionService", "⚠️ Pas de programmation de notifications - Abonnement invalide ou pas de date d'expiration")
            }
        } catch (e: Exception) {
            Log.e("SubscriptionService", "❌ Erreur programmation notifications", e)
        }
    }
    
    // Nettoyer les ressources
    fun cleanup() {
        // After the scope is cancelled, any later launch on it never runs. getInstance still
        // returns this same instance, so startPeriodicCheck afterwards performs no checks.
        stopPeriodicCheck()
        serviceScope.cancel()
    }
}
