/*
 * Wraps the app's JSON-over-HTTP endpoints: login, alert status, sending an alert, updating its
 * position, fetching fresh user data and logout. All of them go through one shared instance
 * obtained from getInstance. Each suspend method builds a JsonObject and posts it to baseURL plus
 * a PHP endpoint name on Dispatchers.IO, using one shared OkHttpClient. It then reads the whole
 * body as a string and maps the HTTP status and the body's "error"/"success" flags to a result.
 * Login returns the decoded User with the session token, which the other methods send back in
 * their "token" field. login, checkAlertStatus, sendAlert and updateAlertLocation report failures
 * by throwing APIError (login can also throw NoData), while getUserData returns null and logout
 * returns a map with "error" set to true.
 */
package net.jaldador.app.services

import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.jaldador.app.BuildConfig
import net.jaldador.app.config.AppConfig
import net.jaldador.app.models.Abonnement
import net.jaldador.app.models.User
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

/**
 * The constructor is private, so instances come only from getInstance and every caller shares the
 * same client, Gson and timeouts.
 */
class APIService private constructor() {
    
    /**
     * Read again on every access, so a change to the system property takes effect on the next
     * request without recreating the service. Endpoint names are appended with no separator, so
     * the value must end with a slash: a base ending in "api" plus "auth.php" gives "apiauth.php".
     */
    private val baseURL: String
        get() = System.getProperty(AppConfig.API_BASE_URL_PROPERTY) ?: "https://service-host.example/m2/api/"
    /**
     * One Gson instance decodes everything here: JsonObject trees, the User and Abonnement models,
     * and untyped Maps.
     */
    private val gson = Gson()
    /**
     * Each of the three timeouts is 30 seconds and applies to every call made through this shared
     * client.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .apply {
            // Logging pour développement
            if (BuildConfig.DEBUG) {
                addInterceptor(HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BODY
                })
            }
        }
        .build()
    
    companion object {
        // @Volatile makes the write to INSTANCE visible to other threads, which the unlocked first
        // read in getInstance relies on.
        @Volatile
        private var INSTANCE: APIService? = null
        
        fun getInstance(): APIService {
            // Double-checked locking: the outer check skips the lock once the instance exists, and
            // the inner one stops two threads that both saw null from creating two instances.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: APIService().also { INSTANCE = it }
            }
        }
    }
    
    /**
     * Sealed, so a when over the cases can be exhaustive. The three objects are single shared
     * instances, so their stack trace is the one captured when each object was first created, not
     * where it is thrown. ServerError carries the user-facing text built at the throw site.
     */
    sealed class APIError(message: String) : Exception(message) {
        object InvalidURL : APIError("URL invalide")
        object InvalidResponse : APIError("Réponse invalide")
        object NoData : APIError("Aucune donnée reçue")
        class ServerError(message: String) : APIError(message)
    }
    
    /**
     * Authentification utilisateur
     */
    suspend fun login(username: String, password: String): Pair<User, String> = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO because execute() below blocks the thread until the server
        // answers or a timeout fires.
        val url = "${baseURL}auth.php"
        
        // Préparer les données de connexion
        val requestBody = JsonObject().apply {
            addProperty("identifiant", username)
            addProperty("motdepasse", password)
            // app_source is always "android"; getUserData and logout send the same field.
            addProperty("app_source", "android")
        }
        
        android.util.Log.d("APIService", "🔐 LOGIN REQUEST:")
        android.util.Log.d("APIService", "URL: $url")
        // Logs a deep copy with the password replaced, so the masking never reaches the
        // requestBody that is serialized and sent below.
        android.util.Log.d("APIService", "Body: ${requestBody.deepCopy().apply { addProperty("motdepasse", "***") }}")
        
        val request = Request.Builder()
            .url(url)
            .post(requestBody.toString().toRequestBody("application/json".toMediaType()))
            .build()
        
        // The call, the status checks and all decoding sit inside this try, so network failures
        // and malformed JSON both end in one of the catch clauses below.
        try {
            val response = client.newCall(request).execute()
            
            android.util.Log.d("APIService", "🔐 LOGIN RESPONSE:")
            android.util.Log.d("APIService", "Status Code: ${response.code}")
            android.util.Log.d("APIService", "Headers: ${response.headers}")
            
            // string() reads the whole body into memory and consumes it, so it can be read only
            // once; every later check uses this copy.
            val responseBody = response.body?.string()
            
            // The response carries the whole session token: logged in debug builds only, like the full bodies.
            if (BuildConfig.DEBUG) android.util.Log.d("APIService", "Response Data: $responseBody")
            
            // Status is checked before any parsing, so a non-2xx answer never reaches JSON
            // decoding even when it carries JSON.
            if (!response.isSuccessful) {
                when (response.code) {
                    // Only 400 and the fallback case put the raw body into the message; the other
                    // codes use fixed text.
                    400 -> throw APIError.ServerError("❌ Erreur 400: ${responseBody ?: "Paramètres invalides"}")
                    401 -> throw APIError.ServerError("❌ Identifiant ou mot de passe incorrect")
                    403 -> throw APIError.ServerError("❌ Compte désactivé ou bloqué")
                    404 -> throw APIError.ServerError("❌ Service non trouvé - vérifiez l'URL de l'API")
                    409 -> {
                        // Cas spécial : 409 peut être utilisé pour indiquer qu'une session existe déjà
                        android.util.Log.d("APIService", "🔐 409 - Session active détectée")
                        throw APIError.ServerError("❌ Une session est déjà active sur un autre appareil")
                    }
                    429 -> throw APIError.ServerError("❌ Trop de tentatives de connexion - attendez quelques minutes")
                    in 500..599 -> throw APIError.ServerError("❌ Erreur serveur (${response.code}) - contactez le support")
                    else -> throw APIError.ServerError("❌ Erreur HTTP ${response.code}: ${responseBody ?: "Erreur inconnue"}")
                }
            }
            
            // A 2xx with a missing or empty body is reported as NoData rather than as a
            // ServerError.
            if (responseBody.isNullOrEmpty()) {
                throw APIError.NoData
            }
            
            var jsonObject = gson.fromJson(responseBody, JsonObject::class.java)
            
            android.util.Log.d("APIService", "🔍 JSON STRUCTURE: $jsonObject")
            
            // Vérifier d'abord les erreurs au niveau racine
            if (jsonObject.has("error") && jsonObject.get("error").asBoolean) {
                // "error" is checked before "success", so when both flags signal failure the
                // message comes from this branch.
                val message = jsonObject.get("message")?.asString ?: "Erreur de connexion"
                throw APIError.ServerError("❌ Erreur serveur: $message")
            }
            
            // A missing "success" key counts as success; only an explicit false stops here.
            // Example: {"success":false,"message":"X"} throws "❌ X", while {"token":"t"} goes on.
            if (jsonObject.has("success") && !jsonObject.get("success").asBoolean) {
                val message = jsonObject.get("message")?.asString ?: "Identifiant ou mot de passe incorrect"
                throw APIError.ServerError("❌ $message")
            }
            
            // Extraire la section "data" si elle existe
            if (jsonObject.has("data")) {
                // Unwraps one level, so both {"data":{"token":…}} and a flat {"token":…} are
                // accepted; every lookup below reads from whichever object is now current.
                jsonObject = jsonObject.getAsJsonObject("data")
            }
            
            val dataObject: JsonObject = jsonObject
                ?: throw APIError.ServerError("❌ Données manquantes dans la réponse")
            
            // Vérifier que nous avons un token
            val token = dataObject.get("token")?.asString
                ?: throw APIError.ServerError("❌ Token manquant dans la réponse")
            
            // Essayer de décoder l'utilisateur
            val userObject = if (dataObject.has("user")) {
                // User fields may sit under "user" or directly beside the token; in the second
                // case the object that holds the token is itself decoded as the User.
                dataObject.getAsJsonObject("user")
            } else {
                dataObject
            }
            
            val user = userObject ?: throw APIError.ServerError("❌ Données utilisateur manquantes")
            
            // Gson fills User by matching JSON keys to field names; keys with no matching field
            // are ignored.
            val userDecoded = gson.fromJson(user, User::class.java)
            
            // Récupérer l'abonnement depuis la réponse de login
            val abonnement =
                if (dataObject.has("abonnement") && !dataObject.get("abonnement").isJsonNull) {
                    // The subscription is read from the data level, beside the token, not from
                    // inside "user". A missing key and an explicit JSON null both give null.
                    gson.fromJson(dataObject.getAsJsonObject("abonnement"), Abonnement::class.java)
                } else {
                    null
                }
            
            // Mettre à jour l'utilisateur avec les informations d'abonnement
            val userWithAbonnement = userDecoded.copy(abonnement = abonnement)
            
            // The copy above replaces any abonnement Gson decoded inside the user object with the
            // data-level one, so a response without a data-level abonnement yields a user whose
            // abonnement is null. Only the first 20 characters of the token are printed here.
            android.util.Log.d("APIService", "✅ LOGIN SUCCESS: user=${userWithAbonnement.nom} ${userWithAbonnement.prenom}, token=${token.take(20)}...")
            abonnement?.let {
                android.util.Log.d("APIService", "📋 Abonnement: ${it.type} - ${it.statut} - Valide: ${it.valide}")
            }
            
            // The returned token is the value the other methods send in their "token" field.
            return@withContext Pair(userWithAbonnement, token)
            
        } catch (e: java.net.UnknownHostException) {
            // UnknownHostException and SocketTimeoutException are both IOExceptions, so their
            // clauses must stay above the IOException clause to keep their specific messages.
            throw APIError.ServerError("❌ Serveur introuvable - vérifiez l'URL de l'API")
        } catch (e: java.net.SocketTimeoutException) {
            throw APIError.ServerError("❌ Délai d'attente dépassé - vérifiez votre connexion")
        } catch (e: java.io.IOException) {
            throw APIError.ServerError("❌ Erreur de connexion: ${e.message}")
        } catch (e: APIError) {
            // APIErrors thrown inside the try pass through untouched; without this clause the
            // general Exception clause below would rewrap them and lose their messages.
            throw e
        } catch (e: Exception) {
            android.util.Log.e("APIService", "🔐 UNEXPECTED ERROR: $e")
            // Catches anything else, such as a body Gson cannot parse, and turns it into a
            // ServerError carrying the original message.
            throw APIError.ServerError("❌ Erreur inattendue: ${e.message}")
        }
    }
    
    /**
     * Vérifier le statut des alertes
     */
    suspend fun checkAlertStatus(token: String): Map<String, Any> = withContext(Dispatchers.IO) {
        // Sends only the session token; the answer is returned as an untyped map, not a model
        // class.
        val url = "${baseURL}check_alert_status.php"
        
        // Préparer les données
        val requestBody = JsonObject().apply {
            addProperty("token", token)
        }
        
        android.util.Log.d("APIService", "🔍 CHECK ALERT STATUS REQUEST:")
        android.util.Log.d("APIService", "URL: $url")
        // The body carries the session token, so like the full bodies it is logged in debug builds only.
        if (BuildConfig.DEBUG) android.util.Log.d("APIService", "Body: $requestBody")
        
        val request = Request.Builder()
            .url(url)
            .post(requestBody.toString().toRequestBody("application/json".toMediaType()))
            .build()
        
        try {
            val response = client.newCall(request).execute()
            
            android.util.Log.d("APIService", "🔍 CHECK ALERT STATUS RESPONSE:")
            android.util.Log.d("APIService", "Status Code: ${response.code}")
            
            val responseBody = response.body?.string()
            
            android.util.Log.d("APIService", "Response Data: $responseBody")
            
            // Only exactly 200 counts as success; any other 2xx, such as 204, falls to the else
            // branch and is thrown.
            when (response.code) {
                200 -> {
                    if (responseBody.isNullOrEmpty()) {
                        throw APIError.ServerError("Réponse vide du serveur")
                    }
                    
                    // Parsed as a JsonObject only to test "success"; unlike login, the "error"
                    // flag is not checked here.
                    val jsonObject = gson.fromJson(responseBody, JsonObject::class.java)
                    
                    if (jsonObject.has("success") && !jsonObject.get("success").asBoolean) {
                        val message = jsonObject.get("message")?.asString ?: "Erreur inconnue"
                        throw APIError.ServerError("❌ $message")
                    }
                    
                    // The body is parsed a second time, into a plain Map. Gson decodes untyped
                    // numbers as Double, so a count of 3 comes back as 3.0 and callers must
                    // convert.
                    @Suppress("UNCHECKED_CAST")
                    return@withContext gson.fromJson(responseBody, Map::class.java) as Map<String, Any>
                }
                401 -> throw APIError.ServerError("Token invalide ou expiré")
                403 -> throw APIError.ServerError("Accès refusé")
                else -> {
                    // The status code is used only when the body is null; an empty body yields
                    // just the prefix.
                    val errorMessage = responseBody ?: "Erreur HTTP ${response.code}"
                    throw APIError.ServerError("❌ Erreur: $errorMessage")
                }
            }
        } catch (e: APIError) {
            // Keeps the messages thrown above from being rewrapped by the next clause.
            throw e
        } catch (e: Exception) {
            android.util.Log.e("APIService", "🔍 CHECK STATUS ERROR: $e")
            throw APIError.ServerError("❌ Erreur lors de la vérification du statut: ${e.message}")
        }
    }
    
    /**
     * Envoyer une alerte
     */
    suspend fun sendAlert(
        token: String,
        latitude: Double? = null,
        longitude: Double? = null
    ): Map<String, Any> = withContext(Dispatchers.IO) {
        // A null latitude or longitude is left out of the body entirely rather than sent as JSON
        // null, so one can be sent without the other.
        val url = "${baseURL}alert.php"
        
        // Préparer les données
        val requestBody = JsonObject().apply {
            addProperty("token", token)
            latitude?.let { addProperty("latitude", it) }
            longitude?.let { addProperty("longitude", it) }
            // These three fields are sent with fixed values on every alert.
            addProperty("info", "ANDROID")
            addProperty("infodeux", "")
            addProperty("infotrois", "")
        }
        
        android.util.Log.d("APIService", "🚨 ALERT REQUEST:")
        android.util.Log.d("APIService", "URL: $url")
        if (BuildConfig.DEBUG) android.util.Log.d("APIService", "Body: $requestBody")
        
        val request = Request.Builder()
            .url(url)
            .post(requestBody.toString().toRequestBody("application/json".toMediaType()))
            .build()
        
        try {
            val response = client.newCall(request).execute()
            
            android.util.Log.d("APIService", "🚨 ALERT RESPONSE:")
            android.util.Log.d("APIService", "Status Code: ${response.code}")
            
            val responseBody = response.body?.string()
            
            android.util.Log.d("APIService", "Response Data: $responseBody")
            
            // Only status 200 counts as success; every other branch below throws.
            if (response.code == 200) {
                // Vérifier s'il y a des erreurs dans la réponse JSON
                if (!responseBody.isNullOrEmpty()) {
                    // Here both "success" false and "error" true throw, and the server's message
                    // is passed through without the "❌" prefix the other methods add.
                    val jsonObject = gson.fromJson(responseBody, JsonObject::class.java)
                    
                    // Vérifier le champ "success"
                    if (jsonObject.has("success") && !jsonObject.get("success").asBoolean) {
                        val message = jsonObject.get("message")?.asString ?: "Erreur inconnue"
                        throw APIError.ServerError(message)
                    }
                    
                    // Vérifier le champ "error"
                    if (jsonObject.has("error") && jsonObject.get("error").asBoolean) {
                        val message = jsonObject.get("message")?.asString ?: "Erreur inconnue"
                        throw APIError.ServerError(message)
                    }
                    
                    android.util.Log.d("APIService", "🚨 ALERT SUCCESS RESPONSE STRUCTURE: $jsonObject")
                    
                    // Same untyped-map decoding as in checkAlertStatus, with numbers coming back
                    // as Double.
                    @Suppress("UNCHECKED_CAST")
                    return@withContext gson.fromJson(responseBody, Map::class.java) as Map<String, Any>
                } else {
                    // Réponse vide avec status 200
                    return@withContext mapOf("success" to true, "message" to "Alerte envoyée")
                }
            } else if (response.code == 401) {
                // Error statuses still try to read "message" from the body. A body that is not
                // valid JSON makes Gson throw, and the generic catch then reports an alert-sending
                // error instead of the session message.
                if (responseBody.isNullOrEmpty()) {
                    throw APIError.ServerError("Session expirée, veuillez vous reconnecter")
                }
                
                val jsonObject = gson.fromJson(responseBody, JsonObject::class.java)
                val message = jsonObject.get("message")?.asString ?: "Session expirée"
                // Example: a 401 body {"message":"jeton expiré"} gives "Session expirée: jeton
                // expiré".
                throw APIError.ServerError("Session expirée: $message")
                
            } else if (response.code == 403) {
                // 403 and 400 are handled alike and fall back to the same text when the body has
                // no message.
                if (responseBody.isNullOrEmpty()) {
                    throw APIError.ServerError("Demande invalide")
                }
                
                val jsonObject = gson.fromJson(responseBody, JsonObject::class.java)
                val message = jsonObject.get("message")?.asString ?: "Demande invalide"
                throw APIError.ServerError(message)
                
            } else if (response.code == 400) {
                if (responseBody.isNullOrEmpty()) {
                    throw APIError.ServerError("Demande invalide")
                }
                
                val jsonObject = gson.fromJson(responseBody, JsonObject::class.java)
                val message = jsonObject.get("message")?.asString ?: "Demande invalide"
                throw APIError.ServerError(message)
                
            } else if (response.code in 500..599) {
                // The body is ignored for 5xx, so any detail the server sends appears only in the
                // log above.
                throw APIError.ServerError("Erreur serveur temporaire, veuillez réessayer")
                
            } else {
                // Autres erreurs HTTP
                if (responseBody.isNullOrEmpty()) {
                    throw APIError.ServerError("Erreur HTTP ${response.code}")
                }
                
                val jsonObject = gson.fromJson(responseBody, JsonObject::class.java)
                val message = jsonObject.get("message")?.asString ?: "Erreur HTTP ${response.code}"
                throw APIError.ServerError(message)
            }
        } catch (e: APIError) {
            // Passes the messages built above through unchanged, so the next clause does not wrap
            // them again.
            throw e
        } catch (e: Exception) {
            android.util.Log.e("APIService", "🚨 ALERT ERROR: $e")
            throw APIError.ServerError("❌ Erreur lors de l'envoi de l'alerte: ${e.message}")
        }
    }
    
    /**
     * Mettre à jour la position d'une alerte
     */
    suspend fun updateAlertLocation(
        token: String,
        alertId: String,
        latitude: Double,
        longitude: Double
    ): Map<String, Any> = withContext(Dispatchers.IO) {
        // All four fields are required here, unlike in sendAlert. A 404 answer is reported as the
        // alert not being found.
        val url = "${baseURL}update_alert_location.php"
        
        // Préparer les données
        val requestBody = JsonObject().apply {
            addProperty("token", token)
            addProperty("alert_id", alertId)
            addProperty("latitude", latitude)
            addProperty("longitude", longitude)
        }
        
        android.util.Log.d("APIService", "📍 UPDATE LOCATION REQUEST:")
        android.util.Log.d("APIService", "URL: $url")
        if (BuildConfig.DEBUG) android.util.Log.d("APIService", "Body: $requestBody")
        
        val request = Request.Builder()
            .url(url)
            .post(requestBody.toString().toRequestBody("application/json".toMediaType()))
            .build()
        
        try {
            val response = client.newCall(request).execute()
            
            android.util.Log.d("APIService", "📍 UPDATE LOCATION RESPONSE:")
            android.util.Log.d("APIService", "Status Code: ${response.code}")
            
            val responseBody = response.body?.string()
            
            android.util.Log.d("APIService", "Response Data: $responseBody")
            
            // 200 is the only success status, and only the "error" flag is checked in its body, so
            // {"success":false} reaches the caller as a normal map.
            when (response.code) {
                200 -> {
                    // An empty 200 body becomes a built-in success map, so callers get a map with
                    // "success" and "message" either way.
                    if (!responseBody.isNullOrEmpty()) {
                        val jsonObject = gson.fromJson(responseBody, JsonObject::class.java)
                        
                        // Vérifier s'il y a une erreur dans la réponse JSON
                        if (jsonObject.has("error") && jsonObject.get("error").asBoolean) {
                            val message = jsonObject.get("message")?.asString ?: "Erreur inconnue"
                            throw APIError.ServerError("❌ $message")
                        }
                        
                        @Suppress("UNCHECKED_CAST")
                        return@withContext gson.fromJson(responseBody, Map::class.java) as Map<String, Any>
                    } else {
                        // Réponse vide avec status 200
                        return@withContext mapOf("success" to true, "message" to "Position mise à jour")
                    }
                }
                401 -> {
                    throw APIError.ServerError("Token invalide ou expiré")
                }
                404 -> {
                    throw APIError.ServerError("Alerte non trouvée")
                }
                else -> {
                    // The raw body, not a parsed message, goes into the error text.
                    val errorMessage = responseBody ?: "Erreur HTTP ${response.code}"
                    throw APIError.ServerError("❌ Erreur: $errorMessage")
                }
            }
        } catch (e: APIError) {
            // Passes the errors thrown above through unchanged.
            throw e
        } catch (e: Exception) {
            android.util.Log.e("APIService", "📍 UPDATE LOCATION ERROR: $e")
            throw APIError.ServerError("❌ Erreur lors de la mise à jour de la position: ${e.message}")
        }
    }
    
    /**
     * Récupérer les données utilisateur à jour depuis l'endpoint user_data.php
     */
    suspend fun getUserData(token: String): User? = withContext(Dispatchers.IO) {
        // Never throws for the cases handled here: every failure, whatever its cause, comes back
        // as null, which the log texts below treat as a cue to keep cached data.
        val url = "${baseURL}user_data.php"
        
        val requestBody = JsonObject().apply {
            addProperty("token", token)
            addProperty("app_source", "android")
        }
        
        android.util.Log.d("APIService", "👤 GET USER DATA REQUEST:")
        android.util.Log.d("APIService", "URL: $url")
        if (BuildConfig.DEBUG) android.util.Log.d("APIService", "Body: $requestBody")
        
        val request = Request.Builder()
            .url(url)
            .post(requestBody.toString().toRequestBody("application/json".toMediaType()))
            .build()
        
        try {
            val response = client.newCall(request).execute()
            
            android.util.Log.d("APIService", "👤 GET USER DATA RESPONSE:")
            android.util.Log.d("APIService", "Status Code: ${response.code}")
            
            val responseBody = response.body?.string()
            
            android.util.Log.d("APIService", "Response Data: $responseBody")
            
            when (response.code) {
                200 -> {
                    // An empty 200 body means no user, not an error.
                    if (responseBody.isNullOrEmpty()) {
                        return@withContext null
                    }
                    
                    var jsonObject = gson.fromJson(responseBody, JsonObject::class.java)
                    
                    // Vérifier s'il y a une erreur dans la réponse JSON
                    if (jsonObject.has("error") && jsonObject.get("error").asBoolean) {
                        // Both flags are checked in the same order as in login, but a failure ends
                        // in null rather than an exception.
                        android.util.Log.w("APIService", "Erreur serveur lors de la récupération des données utilisateur")
                        return@withContext null
                    }
                    
                    if (jsonObject.has("success") && !jsonObject.get("success").asBoolean) {
                        android.util.Log.w("APIService", "Échec lors de la récupération des données utilisateur")
                        return@withContext null
                    }
                    
                    // Extraire la section "data" si elle existe
                    if (jsonObject.has("data")) {
                        // Same unwrapping as in login, but no token is required here, so a
                        // response with only user fields still decodes.
                        jsonObject = jsonObject.getAsJsonObject("data")
                    }
                    
                    // Chercher l'utilisateur dans la réponse
                    val userObject = if (jsonObject.has("user")) {
                        jsonObject.getAsJsonObject("user")
                    } else {
                        jsonObject
                    }
                    
                    // Décoder l'utilisateur
                    val userDecoded = gson.fromJson(userObject, User::class.java)
                    
                    // Récupérer l'abonnement si présent
                    val abonnement =
                        if (jsonObject.has("abonnement") && !jsonObject.get("abonnement").isJsonNull) {
                            // Read from the data level as in login; the copy below replaces any
                            // abonnement Gson decoded inside the user object.
                            gson.fromJson(jsonObject.getAsJsonObject("abonnement"), Abonnement::class.java)
                        } else {
                            null
                        }
                    
                    // Mettre à jour l'utilisateur avec les dernières informations
                    val userWithAbonnement = userDecoded.copy(abonnement = abonnement)
                    
                    android.util.Log.d("APIService", "✅ USER DATA SUCCESS: user=${userWithAbonnement.nom} ${userWithAbonnement.prenom}")
                    abonnement?.let {
                        android.util.Log.d("APIService", "📋 Abonnement actualisé: ${it.type} - ${it.statut} - Valide: ${it.valide}")
                    }
                    
                    return@withContext userWithAbonnement
                }
                // 401, 404 and every other non-200 status all give null; only the log line tells
                // them apart.
                401 -> {
                    android.util.Log.w("APIService", "Token invalide lors de la récupération des données utilisateur")
                    return@withContext null
                }
                404 -> {
                    android.util.Log.w("APIService", "Endpoint user_data.php non trouvé - utiliser les données en cache")
                    return@withContext null
                }
                else -> {
                    android.util.Log.w("APIService", "Erreur ${response.code} lors de la récupération des données - utiliser le cache")
                    return@withContext null
                }
            }
        } catch (e: Exception) {
            // Network errors, malformed JSON and decoding failures all end here, so the null
            // result alone cannot tell a bad token from a failed connection.
            android.util.Log.e("APIService", "👤 GET USER DATA ERROR: $e")
            return@withContext null
        }
    }
    
    /**
     * Déconnexion de l'utilisateur
     */
    suspend fun logout(token: String): Map<String, Any> = withContext(Dispatchers.IO) {
        // Like getUserData, it reports failures in its result: they come back as a map with
        // "error" set to true.
        val url = "${baseURL}logout.php"
        
        val requestBody = JsonObject().apply {
            addProperty("token", token)
            addProperty("app_source", "android")
        }
        
        android.util.Log.d("APIService", "🔐 LOGOUT REQUEST:")
        android.util.Log.d("APIService", "URL: $url")
        if (BuildConfig.DEBUG) android.util.Log.d("APIService", "Body: $requestBody")
        
        val request = Request.Builder()
            .url(url)
            .post(requestBody.toString().toRequestBody("application/json".toMediaType()))
            .build()
        
        try {
            val response = client.newCall(request).execute()
            
            android.util.Log.d("APIService", "🔐 LOGOUT RESPONSE:")
            android.util.Log.d("APIService", "Status Code: ${response.code}")
            
            val responseBody = response.body?.string()
            
            android.util.Log.d("APIService", "Response Data: $responseBody")
            
            // A non-empty body is returned as parsed whatever the status, so a 500 with a JSON
            // body reaches the caller as the server's own map. A body that is not JSON goes to the
            // catch below.
            if (!responseBody.isNullOrEmpty()) {
                @Suppress("UNCHECKED_CAST")
                return@withContext gson.fromJson(responseBody, Map::class.java) as Map<String, Any>
            } else if (!response.isSuccessful) {
                // An empty body on a non-2xx status gets a built-in error map naming the code, for
                // example HTTP 503.
                return@withContext mapOf("error" to true, "message" to "Erreur lors de la déconnexion: HTTP ${response.code}")
            } else {
                // An empty body with a 2xx status is reported as a successful logout, with "error" = false.
                return@withContext mapOf("error" to false, "message" to "Déconnexion réussie")
            }
        } catch (e: Exception) {
            android.util.Log.e("APIService", "🔐 LOGOUT ERROR: $e")
            // Network and parsing failures share this error map, with the exception's message
            // appended.
            return@withContext mapOf("error" to true, "message" to "Erreur lors de la déconnexion: ${e.message}")
        }
    }
}
