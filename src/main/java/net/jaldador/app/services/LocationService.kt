/*
 * Keeps one app-wide view of the device location on top of the fused location provider, and
 * publishes the latest position, permission state, precision, a status and an error text as
 * StateFlows. Every public entry point goes through checkAuthorization. It reads the runtime
 * permissions, sets the status and then checks the system location settings, whose listeners call
 * requestLocationNow, which itself calls checkAuthorization first. Continuous updates run through
 * a single LocationCallback that fills a one-minute cache. A 45-second watchdog job and a
 * step-down from high accuracy to low power decide when a search gives up. getCurrentLocation
 * offers a suspending one-shot path with its own priority chain. Mutable fields such as the cache,
 * the tracking flag and the retry count are read and written from main-thread callbacks and from
 * IO-dispatcher coroutines without locking.
 */
package net.jaldador.app.services

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Built only through getInstance, so every caller shares the same provider clients, flows, cache
 * and mode receiver; the context held here is always the application context supplied by
 * getInstance.
 */
class LocationService private constructor(private val context: Context) {

    // Singleton pattern
    companion object {
        /**
         * Volatile makes a write to INSTANCE visible to other threads, so the unlocked first read
         * in getInstance never sees a half-published reference.
         */
        @Volatile
        private var INSTANCE: LocationService? = null

        /**
         * Double-checked locking: the fast path returns an existing instance without locking, and
         * only a null read enters the synchronized block, which checks again so two threads racing
         * on first use still build a single instance. The application context is stored instead of
         * the caller's, so an Activity passed in is not kept alive by the singleton.
         */
        fun getInstance(context: Context): LocationService {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: LocationService(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    /**
     * Created once at construction; streaming updates, one-shot requests and last-known lookups
     * all go through this client, so removeLocationUpdates must receive the exact callback object
     * that was registered on it.
     */
    private val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
    /**
     * Used only by checkLocationSettings to ask whether the system settings can satisfy a
     * high-accuracy request.
     */
    private val settingsClient: SettingsClient = LocationServices.getSettingsClient(context)
    /**
     * Queried directly for GPS and network provider enablement, which the fused client does not
     * report; the cast assumes the location system service exists.
     */
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    // Cache de position
    private var locationCache: Location? = null
    /**
     * Wall-clock time when locationCache was written, not the position's own time. Freshness
     * checks compare now minus this value with cacheValidityMs, so a position that was already old
     * when delivered still counts as recent for a full minute after caching. Reset to 0 whenever
     * the cache is cleared.
     */
    private var cacheTimestamp: Long = 0

    // États observables
    private val _lastLocation = MutableStateFlow<Location?>(null)
    /**
     * Latest position shown to observers. It is set from the cache, last-known lookups, one-shot
     * requests and streaming updates, and is cleared to null only by requestFreshLocation.
     * getLocationAge and getCurrentLocation measure its age from the position's own time field,
     * not from cacheTimestamp.
     */
    val lastLocation: StateFlow<Location?> = _lastLocation.asStateFlow()

    private val _isAuthorized = MutableStateFlow(false)
    /**
     * True when fine or coarse permission was granted at the last checkAuthorization call; most
     * request methods return early or throw when it is false, so it must be refreshed before
     * relying on a newly granted permission.
     */
    val isAuthorized: StateFlow<Boolean> = _isAuthorized.asStateFlow()

    /**
     * Starts as NOT_DETERMINED but is overwritten during construction, because init runs
     * checkAuthorization.
     */
    private val _locationStatus = MutableStateFlow(LocationStatus.NOT_DETERMINED)
    val locationStatus: StateFlow<LocationStatus> = _locationStatus.asStateFlow()

    /**
     * Read by requestLocationWithPriority: APPROXIMATE turns a high-accuracy request into a
     * balanced one.
     */
    private val _locationPrecision = MutableStateFlow(LocationPrecision.NONE)
    val locationPrecision: StateFlow<LocationPrecision> = _locationPrecision.asStateFlow()

    /**
     * User-facing error text; set on failures and reset to null when a position arrives or a new
     * search starts.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // Variables de contrôle
    private var isTrackingLocation = false
    /**
     * The one active streaming callback. requestLocationWithPriority removes the previous callback
     * before registering a new one, and stopLocationServices removes it and sets it to null. The
     * isTrackingLocation flag just above marks a streaming search as running, and both
     * startLocationServices and requestLocationNow use it to avoid starting a second search.
     */
    private var locationCallback: LocationCallback? = null
    /**
     * Counts consecutive empty location results. It is reset on every received position and by
     * requestFreshLocation, and compared with maxRetryCount in handleLocationRetry.
     */
    private var retryCount = 0
    private val maxRetryCount = 5
    /**
     * Set when a search starts and on each received position. requestLocationNow treats tracking
     * older than locationTimeoutMs as stalled: a search started 70 s ago with no update gives
     * 70000 >= 60000, so it is stopped and restarted.
     */
    private var lastLocationUpdateTime = 0L
    private val locationTimeoutMs = 60000L // 1 minute total
    /**
     * At most one pending watchdog. It is replaced on every new search and cancelled when a
     * position arrives, on stop, on retry exhaustion and on request errors.
     */
    private var timeoutJob: Job? = null
    /**
     * Priority for the next streaming request. requestLocationNow resets it to high accuracy on
     * every new search, which overrides the balanced value set by the coarse branch of
     * checkAuthorization. onLocationAvailability then steps it down one level at a time.
     */
    private var currentPriority = LocationRequest.PRIORITY_HIGH_ACCURACY
    private var lastSuccessfulLocationTime = 0L
    /**
     * The same one-minute window is used by startLocationServices, checkAuthorization,
     * requestLocationNow and refreshOnAppResume to decide whether the cache counts as recent.
     */
    private val cacheValidityMs = 60000L // Cache valide 1 minute
    private var isFirstLocationAttempt = true

    // Timeouts
    private var locationTimeout = 45000L  // 45 secondes
    /**
     * Wait after a timeout failure before handleLocationTimeout restarts the services; with the 45
     * s search timeout this gives the one-minute cycle that its log message refers to (45 + 15 =
     * 60 s).
     */
    private var refreshTimeout = 15000L    // 15 secondes
    
    // Receiver pour détecter les changements de mode GPS
    private var receiverRegistered = false
    /**
     * Reacts to the system location-mode broadcast, sent when location is toggled in settings, by
     * running checkAuthorization again. That call re-reads permissions, re-checks settings and may
     * start a search. The receiver is registered once from init and unregistered only by cleanup.
     */
    private val locationModeChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d("LocationService", "🌍 Détection de changement du mode de localisation")
            checkAuthorization()
        }
    }
    
    // Scope pour les opérations asynchrones
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so every field
     * above, including serviceScope, already exists here. Moving this block above those
     * declarations would let checkAuthorization reach uninitialized clients or the scope.
     */
    init {
        checkAuthorization()
        registerLocationModeReceiver()
    }
    
    // Méthodes pour vérifier la fraîcheur de la position
    fun getLocationAge(): Long {
        // Long.MAX_VALUE when no position exists, so isLocationFresh returns false and callers
        // treat a missing position as infinitely old.
        val location = _lastLocation.value ?: return Long.MAX_VALUE
        return System.currentTimeMillis() - location.time
    }
    
    // Définition d'une position fraîche (moins de 30 secondes)
    fun isLocationFresh(): Boolean {
        // Example: a position whose time is 12 s in the past gives 12000 < 30000, so it is fresh;
        // at 31 s it is not. This is the same threshold as the first step of getCurrentLocation.
        return getLocationAge() < 30000
    }
    
    /**
     * The receiverRegistered guard prevents a second registration of the same receiver. From
     * Android 13 (Tiramisu) the receiver is registered as not exported; older versions use the
     * two-argument overload. A failure is only logged and leaves the flag false.
     */
    private fun registerLocationModeReceiver() {
        try {
            if (!receiverRegistered) {
                val filter = IntentFilter(LocationManager.MODE_CHANGED_ACTION)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(locationModeChangeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    context.registerReceiver(locationModeChangeReceiver, filter)
                }
                receiverRegistered = true
                Log.d("LocationService", "🌍 Receiver GPS enregistré")
            }
        } catch (e: Exception) {
            Log.e("LocationService", "🌍 Erreur lors de l'enregistrement du receiver: $e")
        }
    }

    /**
     * Entry point for continuous location. If a search is already tracked it returns at once,
     * which is why handleLocationTimeout clears isTrackingLocation before calling back in here.
     * Otherwise it refreshes authorization, then either starts a search or, without permission,
     * polls for a grant in the background.
     */
    fun startLocationServices() {
        Log.d("LocationService", "🌍 Démarrage des services de localisation")

        if (isTrackingLocation) {
            Log.d("LocationService", "🌍 Services de localisation déjà actifs")
            return
        }

        // Vérifier l'autorisation actuelle
        checkAuthorization()

        // checkAuthorization has just run, so this flag reflects the current permissions; that
        // call may already have started a settings check whose listener will call
        // requestLocationNow on its own.
        if (_isAuthorized.value) {
            // Si pas de position récente, FORCER le statut "searching"
            val hasRecentPosition = locationCache != null && 
                System.currentTimeMillis() - cacheTimestamp < cacheValidityMs
            
            // Without a recent cache the status is forced to SEARCHING, so observers do not keep
            // showing an AUTHORIZED value while no position exists yet.
            if (!hasRecentPosition) {
                _locationStatus.value = LocationStatus.SEARCHING
                Log.d("LocationService", "🌍 Forçage du statut 'Localisation en cours'")
            }
            
            // Actions immédiates...
            getLastKnownLocation()
            // getLastKnownLocation answers asynchronously, so requestLocationNow runs straight
            // away; it returns early when the cache is recent or a tracked search is still within
            // its 60 s window.
            requestLocationNow()
        } else {
            Log.d("LocationService", "🌍 Pas encore autorisé, re-vérifications programmées")
            // Re-vérifier chaque seconde, 10 fois
            serviceScope.launch {
                for (i in 0..9) {
                    delay(1000)
                    checkAuthorization()
                    if (_isAuthorized.value) {
                        Log.d("LocationService", "🌍 Permission accordée lors de la re-vérification #${i+1}")
                        getLastKnownLocation()
                        requestLocationNow()
                    }
                }
            }
        }
    }

    /**
     * Clears the tracking flag, cancels the watchdog and unregisters streaming updates. It leaves
     * the cache, the published position, the status and the mode receiver untouched, so observers
     * keep the last values.
     */
    @Synchronized // Swaps locationCallback like requestLocationWithPriority, from either thread
    fun stopLocationServices() {
        Log.d("LocationService", "🌍 Arrêt des services de localisation")
        
        isTrackingLocation = false
        timeoutJob?.cancel()
        locationCallback?.let {
            fusedLocationClient.removeLocationUpdates(it)
        }
        locationCallback = null
    }
    
    // Fonction de nettoyage
    fun cleanup() {
        // Full teardown: stops updates, then unregisters the mode receiver. The coroutines already
        // launched (a timeout restart, a retry, a permission re-check) are cancelled too, or they
        // would start updates again; serviceScope itself stays usable for the singleton.
        Log.d("LocationService", "🌍 Nettoyage des ressources LocationService")
        serviceScope.coroutineContext.cancelChildren()
        stopLocationServices()
        
        // Désenregistrer le receiver GPS de manière sécurisée
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. Every path out of this block leaves receiverRegistered false.
            if (receiverRegistered) {
                context.unregisterReceiver(locationModeChangeReceiver)
                receiverRegistered = false
                Log.d("LocationService", "✅ Receiver GPS désenregistré avec succès")
            } else {
                Log.d("LocationService", "ℹ️ Receiver GPS déjà désenregistré")
            }
        } catch (e: IllegalArgumentException) {
            // Receiver pas enregistré, pas un problème
            Log.w("LocationService", "⚠️ Receiver déjà désenregistré: ${e.message}")
            receiverRegistered = false
        } catch (e: Exception) {
            Log.e("LocationService", "❌ Erreur lors du désenregistrement: ${e.message}", e)
            receiverRegistered = false
        }
    }
    
    /**
     * Runs cleanup if the runtime finalizes this object; any exception is caught and logged here.
     */
    protected fun finalize() {
        try {
            cleanup()
        } catch (e: Exception) {
            Log.e("LocationService", "Erreur dans finalize: ${e.message}")
        }
    }

    // MARK: - Gestion des autorisations

    private fun checkAuthorization() {
        // Vérifier d'abord si nous avons une position récente dans le cache
        val hasRecentPosition = locationCache != null && 
            System.currentTimeMillis() - cacheTimestamp < cacheValidityMs
            
        // A recent cache is published at once as AVAILABLE. When a permission is granted, the
        // branches below overwrite this status: with a recent cache, the fine branch ends on an
        // AUTHORIZED_ value and the coarse branch on COARSE_ONLY.
        if (hasRecentPosition) {
            Log.d("LocationService", "🗂️ Position récente en cache trouvée")
            _lastLocation.value = locationCache
            _locationStatus.value = LocationStatus.AVAILABLE
        } else if (locationCache != null) {
            Log.d("LocationService", "🗂️ Position en cache ancienne (${(System.currentTimeMillis() - cacheTimestamp) / 1000}s), relance nécessaire")
        }

        // checkSelfPermission returns an int, PERMISSION_GRANTED or PERMISSION_DENIED, so each
        // result is compared with GRANTED below instead of being used as a boolean.
        val hasFineLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        )

        val hasCoarseLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        // Background location is a separate runtime permission only from Android 10 (Q); on
        // earlier versions it is counted as granted, so a fine grant there always maps to
        // AUTHORIZED_ALWAYS.
        val hasBackgroundLocation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
        } else {
            PackageManager.PERMISSION_GRANTED
        }

        when {
            // Fine is tested before coarse, so when both are granted the precision is PRECISE and
            // the high-accuracy path is used.
            hasFineLocation == PackageManager.PERMISSION_GRANTED -> {
                Log.d("LocationService", "🌍 Localisation précise autorisée")
                _isAuthorized.value = true
                _locationPrecision.value = LocationPrecision.PRECISE

                // TOUJOURS mettre le statut à "AUTHORIZED" quand on a l'autorisation
                _locationStatus.value = if (hasBackgroundLocation == PackageManager.PERMISSION_GRANTED) {
                    Log.d("LocationService", "🌍 Permission TOUT LE TEMPS accordée")
                    LocationStatus.AUTHORIZED_ALWAYS
                } else {
                    Log.d("LocationService", "🌍 Permission PENDANT L'UTILISATION accordée")
                    LocationStatus.AUTHORIZED_WHEN_IN_USE
                }

                // IMPORTANT : Garder le statut SEARCHING si pas de position récente
                if (!hasRecentPosition) {
                    // Without a recent cache the AUTHORIZED_ value chosen just above is replaced
                    // at once, so observers normally see SEARCHING until a position arrives.
                    _locationStatus.value = LocationStatus.SEARCHING
                    Log.d("LocationService", "🌍 Démarrage localisation en cours...")
                }

                // Vérifier que le GPS système est activé et prendre une position
                checkLocationSettings()
            }
            // Coarse-only grant: precision becomes APPROXIMATE. The balanced priority set here is
            // reset by requestLocationNow, but requestLocationWithPriority downgrades high
            // accuracy again because of the APPROXIMATE precision.
            hasCoarseLocation == PackageManager.PERMISSION_GRANTED -> {
                Log.d("LocationService", "🌍 Localisation approximative uniquement")
                _isAuthorized.value = true
                _locationPrecision.value = LocationPrecision.APPROXIMATE
                if (!hasRecentPosition) {
                    _locationStatus.value = LocationStatus.SEARCHING
                } else {
                    _locationStatus.value = LocationStatus.COARSE_ONLY
                }
                currentPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                checkLocationSettings()
            }
            else -> {
                Log.d("LocationService", "🌍 Aucune autorisation de localisation détectée")
                // No permission: the status stays SEARCHING with a pending message instead of
                // DENIED, giving the user time to answer a permission prompt.
                _isAuthorized.value = false
                _locationPrecision.value = LocationPrecision.NONE
                _locationStatus.value = LocationStatus.SEARCHING // TOUJOURS searching au début
                _errorMessage.value = "Permission de localisation en attente"
                
                // After 10 s the status becomes DENIED only if nothing else moved it away from
                // SEARCHING and permission is still missing. Each unauthorized call to
                // checkAuthorization launches its own copy of this delayed check.
                serviceScope.launch {
                    // Attendre 10 secondes avant de déclarer un échec définitif
                    delay(10000)
                    if (_locationStatus.value == LocationStatus.SEARCHING && !_isAuthorized.value) {
                        _locationStatus.value = LocationStatus.DENIED
                        _errorMessage.value = "Permission de localisation refusée"
                    }
                }
            }
        }
    }

    /**
     * Asks the settings client whether location settings allow a high-accuracy request. Every
     * outcome, success or any failure, ends in requestLocationNow, so this check only affects
     * errorMessage and never blocks a search.
     */
    private fun checkLocationSettings() {
        // A tracked search has passed this check already. Without this, the requestLocationNow
        // that each answer triggers re-runs checkAuthorization, which asks again, without end.
        if (isTrackingLocation) return
        Log.d("LocationService", "🌍 Vérification des paramètres GPS")

        // Vérifier si les providers sont activés
        val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        Log.d("LocationService", "🌍 GPS activé: $isGpsEnabled, Réseau activé: $isNetworkEnabled")

        // Si aucun provider n'est activé, on essaie quand même d'obtenir une position
        if (!isGpsEnabled && !isNetworkEnabled) {
            // Both providers off only sets the message; the code goes on so the settings check and
            // the search still run.
            Log.w("LocationService", "🌍 Aucun provider de localisation activé, mais on essaie quand même")
            _errorMessage.value = "GPS désactivé"
            // NE PAS returner ici, on continue à essayer !
        }

        // This request is used only to build the settings query (high accuracy, 5000 ms interval)
        // and is never registered for updates; the streaming profiles are built in
        // requestLocationWithPriority.
        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            5000
        ).build()

        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .setAlwaysShow(true)
        val locationSettingsRequest = builder.build()

        // Task listeners are registered without an executor, so with Play Services tasks they run
        // on the main thread.
        settingsClient.checkLocationSettings(locationSettingsRequest)
            .addOnSuccessListener {
                Log.d("LocationService", "🌍 Paramètres GPS OK - Démarrage de la localisation")
                // TOUJOURS demander la localisation, même si le GPS semble désactivé
                requestLocationNow()
            }
            .addOnFailureListener { exception ->
                if (exception is ResolvableApiException) {
                    // ResolvableApiException is a subclass of ApiException, so it must be tested
                    // first or the generic ApiException branch would catch it. The resolution
                    // dialog is never started; the search just goes on with the message set.
                    Log.w("LocationService", "🌍 GPS désactivé - Mais on continue la recherche")
                    _errorMessage.value = "GPS désactivé"
                    // On n'appelle pas resolution()
                    // On continue quand même la localisation
                    requestLocationNow()
                } else if (exception is ApiException) {
                    Log.e("LocationService", "🌍 Erreur de paramètres: ${exception.statusCode}")
                    _errorMessage.value = "Erreur de configuration GPS"
                    // On essaie quand même
                    requestLocationNow()
                } else {
                    Log.e("LocationService", "🌍 Erreur inconnue: $exception")
                    // On essaie quand même
                    requestLocationNow()
                }
            }
    }

    /**
     * Reads the provider's cached last position. Any non-null result is published as AVAILABLE
     * whatever its age, and it is not written to locationCache, so cache-based checks ignore it. A
     * null result or a task failure goes on to requestLocationNow. Lint is suppressed because
     * permission is tracked through _isAuthorized; a revoked permission surfaces as the
     * SecurityException caught below.
     */
    @SuppressLint("MissingPermission")
    private fun getLastKnownLocation() {
        if (!_isAuthorized.value) return

        try {
            fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                if (location != null) {
                    Log.d("LocationService", "🌍 Dernière position connue: ${location.latitude}, ${location.longitude}")
                    _lastLocation.value = location
                    _locationStatus.value = LocationStatus.AVAILABLE
                    _errorMessage.value = null
                } else {
                    Log.d("LocationService", "🌍 Aucune dernière position connue, demande d'une nouvelle position")
                    requestLocationNow()
                }
            }.addOnFailureListener { exception ->
                Log.e("LocationService", "🌍 Erreur lors de la récupération de la dernière position: $exception")
                requestLocationNow()
            }
        } catch (e: SecurityException) {
            Log.e("LocationService", "🌍 Erreur de sécurité: $e")
            _locationStatus.value = LocationStatus.DENIED
            _errorMessage.value = "Permission de localisation refusée"
        }
    }

    /**
     * Starts a streaming search unless the cache or a running search makes it unnecessary. Its
     * steps are a fresh permission check, a cache under 60 s, a tracked search under 60 s, and
     * then a new high-accuracy request with a 45 s watchdog.
     */
    @SuppressLint("MissingPermission")
    fun requestLocationNow() {
        // Vérifier l'autorisation avant
        checkAuthorization()

        // checkAuthorization just refreshed this flag; without permission nothing is requested,
        // and the status stays as checkAuthorization left it (SEARCHING, then DENIED after its 10
        // s check).
        if (!_isAuthorized.value) {
            Log.w("LocationService", "🌍 Tentative de localisation sans autorisation")
            return  // On ne peut pas demander si on n'a pas l'autorisation
        }

        // ÉTAPE 1: Vérifier si on a une position récente
        locationCache?.let { cache ->
            val cacheAge = System.currentTimeMillis() - cacheTimestamp
            // The return inside let leaves requestLocationNow itself, because let is inline.
            // Example: a cache stored 20 s ago gives 20000 < 60000, so it is published and no
            // request is made; at 75 s execution falls through to a new search.
            if (cacheAge < cacheValidityMs) {  // 60 secondes
                Log.d("LocationService", "🌍 Utilisation de la position récente en cache (${cacheAge/1000}s)")
                _lastLocation.value = cache
                _locationStatus.value = LocationStatus.AVAILABLE
                return  // On s'arrête là, pas besoin de relancer le GPS !
            } else {
                Log.d("LocationService", "🌍 Position en cache trop ancienne (${cacheAge/1000}s), nouvelle recherche nécessaire")
            }
        }
        
        // ÉTAPE 2: Vérifier si une localisation est déjà en cours
        if (isTrackingLocation) {
            // A tracked search younger than 60 s is left running. An older one is treated as
            // stuck, so stopLocationServices removes its callback before a new request is built.
            val timeSinceLastUpdate = System.currentTimeMillis() - lastLocationUpdateTime
            if (timeSinceLastUpdate < locationTimeoutMs) {
                Log.d("LocationService", "🌍 Localisation déjà en cours (${timeSinceLastUpdate/1000}s)")
                return
            } else {
                Log.w("LocationService", "🌍 Timeout détecté, redémarrage de la localisation")
                stopLocationServices()
            }
        }

        // ÉTAPE 3: Relancer une nouvelle recherche GPS
        _locationStatus.value = LocationStatus.SEARCHING
        _errorMessage.value = null
        // The flag and start time are set before the request is issued, so a call arriving
        // meanwhile sees a search in progress; resetting currentPriority makes every new search
        // begin at high accuracy.
        isTrackingLocation = true
        lastLocationUpdateTime = System.currentTimeMillis()
        currentPriority = LocationRequest.PRIORITY_HIGH_ACCURACY

        // Timeout de 45 secondes
        timeoutJob?.cancel()
        // Fires 45 s later only if the search is still tracked and still SEARCHING; a received
        // position sets AVAILABLE and also cancels this job, so normally it never reaches
        // handleLocationTimeout.
        timeoutJob = serviceScope.launch {
            delay(locationTimeout)
            if (isTrackingLocation && _locationStatus.value == LocationStatus.SEARCHING) {
                Log.w("LocationService", "🌍 Timeout de localisation atteint après 45 secondes")
                handleLocationTimeout()
            }
        }

        // Démarrer la demande de localisation
        requestLocationWithPriority(currentPriority)
    }

    /**
     * Builds one of three update profiles, swaps the registered callback for a new one, and starts
     * updates. Because an old callback is always removed first, calling this again for a step-down
     * never leaves two callbacks receiving updates.
     */
    @SuppressLint("MissingPermission")
    @Synchronized // Called from IO coroutines and from the main looper's callbacks alike
    private fun requestLocationWithPriority(priority: Int) {
        Log.d("LocationService", "🌍 Demande de localisation avec priorité: ${getPriorityName(priority)}")

        try {
            // Si on n'a que la localisation approximative, utiliser une priorité plus basse
            val actualPriority = if (_locationPrecision.value == LocationPrecision.APPROXIMATE &&
                priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                Log.d("LocationService", "🌍 Adaptation: Utilisation BALANCED_POWER car localisation approximative uniquement")
                LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            } else {
                priority
            }
            
            // Example of the high-accuracy profile: an update every 2 s, never more often than 1
            // s, only after 5 m of movement, batched for at most 5 s, waiting for an accurate
            // first position, and accepting cached positions up to 10 s old. Any priority other
            // than the two named ones, including PASSIVE, gets the low-power profile.
            val locationRequest = when(actualPriority) {
                LocationRequest.PRIORITY_HIGH_ACCURACY -> {
                    LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 2000)
                        .setMinUpdateIntervalMillis(1000)
                        .setMinUpdateDistanceMeters(5f)
                        .setMaxUpdateDelayMillis(5000)
                        .setWaitForAccurateLocation(true)
                        .setMaxUpdateAgeMillis(10000)  // Accepter des positions jusqu'à 10s
                        .build()
                }
                LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY -> {
                    LocationRequest.Builder(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, 5000)
                        .setMinUpdateIntervalMillis(2000)
                        .setMinUpdateDistanceMeters(10f)
                        .setMaxUpdateDelayMillis(10000)
                        .setWaitForAccurateLocation(false)
                        .build()
                }
                else -> {
                    LocationRequest.Builder(LocationRequest.PRIORITY_LOW_POWER, 10000)
                        .setMinUpdateIntervalMillis(5000)
                        .setMinUpdateDistanceMeters(20f)
                        .setMaxUpdateDelayMillis(20000)
                        .setWaitForAccurateLocation(false)
                        .build()
                }
            }

            // Supprimer l'ancien callback
            locationCallback?.let { callback: LocationCallback ->
                fusedLocationClient.removeLocationUpdates(callback)
            }

            // Créer un nouveau callback
            locationCallback = object : LocationCallback() {
                // Delivered on the main looper given to requestLocationUpdates, so this code
                // shares the main thread with the Task listeners, while coroutine-launched code
                // runs on IO threads. A non-null lastLocation, the newest position in the batch,
                // is cached, published and resets the retry and watchdog state; a null one counts
                // as a retry.
                override fun onLocationResult(locationResult: LocationResult) {
                    locationResult.lastLocation?.let { location ->
                        Log.d("LocationService", "🌍 Nouvelle position: ${location.latitude}, ${location.longitude}, précision: ${location.accuracy}m")

                        // Mettre en cache la position
                        locationCache = location
                        // The cache time is taken now, at delivery, not from location.time; all
                        // cache-recency checks rely on this timestamp.
                        cacheTimestamp = System.currentTimeMillis()
                        lastSuccessfulLocationTime = System.currentTimeMillis()

                        _lastLocation.value = location
                        _locationStatus.value = LocationStatus.AVAILABLE
                        _errorMessage.value = null
                        retryCount = 0
                        lastLocationUpdateTime = System.currentTimeMillis()
                        isFirstLocationAttempt = false
                        
                        // Only the watchdog is cancelled; isTrackingLocation stays true and
                        // updates keep coming until stopLocationServices removes the callback.
                        timeoutJob?.cancel()
                    } ?: run {
                        // An empty result is not an error by itself; handleLocationRetry decides
                        // whether to try again or fail.
                        Log.w("LocationService", "🌍 Position null dans locationResult")
                        handleLocationRetry()
                    }
                }

                // Each unavailable signal steps down one level and re-registers: HIGH_ACCURACY to
                // BALANCED, then BALANCED to LOW_POWER. At LOW_POWER the status stays SEARCHING,
                // only the message is set and a last-known lookup is tried, so the 45 s watchdog
                // decides failure.
                override fun onLocationAvailability(availability: LocationAvailability) {
                    Log.d("LocationService", "🌍 Disponibilité de la localisation: ${availability.isLocationAvailable}")
                    if (!availability.isLocationAvailable) {
                        Log.w("LocationService", "🌍 Localisation non disponible - Tentative avec priorité réduite")
                        // Essayer avec une priorité plus basse
                        if (currentPriority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                            currentPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                            requestLocationWithPriority(currentPriority)
                        } else if (currentPriority == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY) {
                            currentPriority = LocationRequest.PRIORITY_LOW_POWER
                            requestLocationWithPriority(currentPriority)
                        } else {
                            // Même avec LOW_POWER, on n'abandonne PAS !
                            Log.w("LocationService", "🌍 GPS non disponible, mais on laisse le timeout décider")
                            _errorMessage.value = "GPS non disponible"
                            // On GARDE le statut SEARCHING, le timeout global s'occupera de l'échec
                            
                            // On peut quand même essayer d'obtenir une dernière position connue
                            getLastKnownLocation()
                        }
                    }
                }
            }

            // Démarrer les mises à jour
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback!!,
                context.mainLooper
            )

            Log.d("LocationService", "🌍 Mises à jour de localisation démarrées avec succès")

        } catch (e: SecurityException) {
            // A revoked permission stops tracking and reports DENIED; the watchdog is cancelled
            // first so it cannot replace DENIED with a timeout outcome.
            Log.e("LocationService", "🌍 Erreur de sécurité: $e")
            timeoutJob?.cancel()
            _locationStatus.value = LocationStatus.DENIED
            _errorMessage.value = "Permission de localisation refusée"
            isTrackingLocation = false
        } catch (e: Exception) {
            // Other exceptions cancel the watchdog and go to handleLocationError, which sets
            // FAILED and clears the tracking flag.
            Log.e("LocationService", "🌍 Erreur de localisation: $e")
            timeoutJob?.cancel()
            handleLocationError(e)
        }
    }
    
    // Forcer une nouvelle acquisition GPS
    fun requestFreshLocation() {
        // Unlike requestLocationNow, an unauthorized call sets DENIED at once, based only on the
        // stored flag and without checking permissions again.
        if (!_isAuthorized.value) {
            Log.w("LocationService", "🌍 Tentative de localisation sans autorisation")
            _locationStatus.value = LocationStatus.DENIED
            return
        }
        
        Log.d("LocationService", "🔄 FORCE NOUVELLE POSITION GPS (invalidation du cache)")
        
        // Invalider le cache complètement
        locationCache = null
        // Clearing the cache and its timestamp means the cache step in requestLocationNow cannot
        // short-circuit, so a real new search always follows.
        cacheTimestamp = 0
        _lastLocation.value = null
        
        // Forcer le statut à SEARCHING
        _locationStatus.value = LocationStatus.SEARCHING
        // Retries start from zero for the new acquisition; observers see a null position and
        // SEARCHING until the first update.
        retryCount = 0
        
        // Arrêter tout suivi en cours
        stopLocationServices()
        
        // Lancer une nouvelle acquisition GPS
        serviceScope.launch {
            // Petit délai pour s'assurer que l'arrêt est effectif
            delay(300)
            // Runs on an IO thread after a 300 ms pause following stopLocationServices. Updates
            // still arrive on the main looper because requestLocationWithPriority passes it
            // explicitly.
            requestLocationNow()
            
            Log.d("LocationService", "📍 Acquisition FRAÎCHE en cours...")
        }
    }

    // MARK: - Fonctions publiques

    fun requestSingleLocation() {
        // One-shot high-accuracy request that never touches the cache, the tracking flag or the
        // watchdog. The coroutine only starts the Task; its listeners fire later, so the catch
        // blocks below cover only exceptions thrown synchronously by getCurrentLocation.
        if (!_isAuthorized.value) {
            Log.w("LocationService", "🌍 Tentative de localisation sans autorisation")
            return
        }

        Log.d("LocationService", "🌍 Demande de position unique initiée")

        // Utiliser une coroutine pour la demande unique
        serviceScope.launch {
            try {
                // Cette approche est plus simple pour une position unique
                val cancellationTokenSource = CancellationTokenSource()
                val locationTask = fusedLocationClient.getCurrentLocation(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    cancellationTokenSource.token
                )

                locationTask.addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        Log.d("LocationService", "🌍 Position unique obtenue: ${location.latitude}, ${location.longitude}, précision: ${location.accuracy}m")
                        _lastLocation.value = location
                        _locationStatus.value = LocationStatus.AVAILABLE
                        _errorMessage.value = null
                    } else {
                        // A null current position falls back to the last known one. If that is
                        // null too, neither status nor message changes, and no failure listener is
                        // attached to this fallback lookup.
                        Log.w("LocationService", "🌍 Aucune position obtenue par getCurrentLocation")
                        // Fallback : essayer de récupérer la dernière position connue
                        fusedLocationClient.lastLocation.addOnSuccessListener { lastLocation: Location? ->
                            if (lastLocation != null) {
                                Log.d("LocationService", "🌍 Utilisation de la dernière position connue: ${lastLocation.latitude}, ${lastLocation.longitude}")
                                _lastLocation.value = lastLocation
                                _locationStatus.value = LocationStatus.AVAILABLE
                            }
                        }
                    }
                }.addOnFailureListener { exception ->
                    Log.e("LocationService", "🌍 Erreur lors de la demande de position unique: ${exception.message}")
                    // Task failure, unlike a null result, marks the attempt FAILED and shows the
                    // exception message.
                    _locationStatus.value = LocationStatus.FAILED
                    _errorMessage.value = "Erreur: ${exception.message}"
                }
            } catch (e: SecurityException) {
                Log.e("LocationService", "🌍 Erreur de sécurité: ${e.message}")
                _locationStatus.value = LocationStatus.DENIED
                _errorMessage.value = "Permission refusée"
            } catch (e: Exception) {
                Log.e("LocationService", "🌍 Erreur inattendue: ${e.message}")
                _locationStatus.value = LocationStatus.FAILED
                _errorMessage.value = "Erreur: ${e.message}"
            }
        }
    }

    /**
     * Suspending lookup in three tiers: the published position if under 30 s old by its own time,
     * then the provider's last known position if under 60 s, then getCurrentLocation at high,
     * balanced and low-power priority in turn. It throws SecurityException when the stored
     * authorization flag is false and returns null when every priority yields nothing.
     */
    suspend fun getCurrentLocation(): Location? {
        if (!_isAuthorized.value) {
            throw SecurityException("Permission de localisation non accordée")
        }

        // ÉTAPE 1: Vérifier d'abord si on a une position FRAÎCHE (< 30s)
        val currentPos = _lastLocation.value
        if (currentPos != null) {
            val cacheAge = System.currentTimeMillis() - currentPos.time
            // Example: a position stamped 25 s ago gives 25000 < 30000 and is returned without any
            // provider call; at 40 s the lookups below run.
            if (cacheAge < 30_000) {  // Position fraîche uniquement
                Log.d("LocationService", "🌍 Position FRAÎCHE disponible (${cacheAge/1000}s)")
                return currentPos
            } else {
                Log.d("LocationService", "⚠️ Position OBSOLÈTE (${cacheAge/1000}s) - Nouvelle acquisition requise")
            }
        }

        // ÉTAPE 2: Si pas de position fraîche, FORCER une nouvelle acquisition GPS
        return suspendCancellableCoroutine { continuation ->
            val cancellationTokenSource = CancellationTokenSource()

            // Cancelling the calling coroutine cancels the shared token, which stops whichever
            // getCurrentLocation attempt is pending.
            continuation.invokeOnCancellation {
                cancellationTokenSource.cancel()
            }

            try {
                // Vérifier l'état des providers
                val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

                // The provider states are only logged; the lookup goes on even when both are off.
                Log.d("LocationService", "🌍 Providers: GPS=$gpsEnabled, Network=$networkEnabled")

                // Essayer d'abord la dernière position connue
                fusedLocationClient.lastLocation.addOnSuccessListener { lastKnownLocation: Location? ->
                    if (lastKnownLocation != null && !continuation.isCompleted) {
                        // Example: a last known position 45 s old is accepted, cached and
                        // returned; at 90 s, or when it is null, the priority chain starts at
                        // index 0. The isCompleted check skips this when the continuation was
                        // already cancelled.
                        val cacheAge = System.currentTimeMillis() - lastKnownLocation.time
                        if (cacheAge < 60_000) {  // Accepter jusqu'à 1 minute seulement
                            Log.d("LocationService", "🌍 Utilisation de la dernière position connue (${cacheAge/1000}s)")
                            locationCache = lastKnownLocation
                            cacheTimestamp = System.currentTimeMillis()
                            _lastLocation.value = lastKnownLocation
                            _locationStatus.value = LocationStatus.AVAILABLE
                            continuation.resume(lastKnownLocation)
                            // The labelled return leaves only the listener lambda, so
                            // tryNextPriority below is not called after a successful resume.
                            return@addOnSuccessListener
                        }
                    }

                    // Si pas de dernière position connue ou trop ancienne, lancer une nouvelle demande
                    tryNextPriority(0, listOf(
                        Priority.PRIORITY_HIGH_ACCURACY,
                        Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                        Priority.PRIORITY_LOW_POWER
                    ), continuation, cancellationTokenSource)
                }.addOnFailureListener { e ->
                    // A failed lookup (a permission withdrawn, a provider error) ends the call
                    // as a thrown one would below, instead of leaving the caller suspended.
                    Log.e("LocationService", "🌍 Erreur de la dernière position connue: $e")
                    if (!continuation.isCompleted) {
                        continuation.resumeWithException(e)
                    }
                }
            } catch (e: SecurityException) {
                Log.e("LocationService", "🌍 Erreur de sécurité: $e")
                _locationStatus.value = LocationStatus.DENIED
                // Resuming a continuation twice throws IllegalStateException, so every resume is
                // guarded by isCompleted.
                if (!continuation.isCompleted) {
                    continuation.resumeWithException(e)
                }
            } catch (e: Exception) {
                Log.e("LocationService", "🌍 Erreur inattendue: $e")
                if (!continuation.isCompleted) {
                    continuation.resumeWithException(e)
                }
            }
        }
    }

    /**
     * Tries one priority at a time. Each attempt starts only after the previous Task finished,
     * with a null result or a failure moving to the next index. Example: high returns null,
     * balanced fails, low power returns a position, so the call resumes with the low-power
     * position after the third attempt. If all three come back empty, index 3 >= size 3 resumes
     * with null.
     */
    @SuppressLint("MissingPermission")
    private fun tryNextPriority(
        index: Int,
        priorities: List<Int>,
        continuation: CancellableContinuation<Location?>,
        cancellationTokenSource: CancellationTokenSource
    ) {
        // Past the end of the list the result is null, not an exception; callers must handle a
        // null location.
        if (index >= priorities.size) {
            Log.w("LocationService", "🌍 Toutes les priorités échouées")
            if (!continuation.isCompleted) {
                continuation.resume(null)
            }
            return
        }

        val priority = priorities[index]
        Log.d("LocationService", "🌍 Tentative avec priorité: ${getPriorityName(priority)}")

        val locationTask = fusedLocationClient.getCurrentLocation(priority, cancellationTokenSource.token)

        locationTask.addOnSuccessListener { location: Location? ->
            if (location != null) {
                Log.d("LocationService", "🌍 Position obtenue: ${location.latitude}, ${location.longitude}, précision: ${location.accuracy}m")

                // Mettre en cache la position
                locationCache = location
                cacheTimestamp = System.currentTimeMillis()

                _lastLocation.value = location
                _locationStatus.value = LocationStatus.AVAILABLE
                // The continuation may already be completed by cancellation; the position is still
                // cached and published either way.
                if (!continuation.isCompleted) {
                    continuation.resume(location)
                }
            } else {
                tryNextPriority(index + 1, priorities, continuation, cancellationTokenSource)
            }
        }.addOnFailureListener { exception ->
            Log.e("LocationService", "🌍 Erreur avec priorité ${getPriorityName(priority)}: $exception")
            tryNextPriority(index + 1, priorities, continuation, cancellationTokenSource)
        }
    }

    /**
     * Live permission check, independent of the _isAuthorized flag, which only changes when
     * checkAuthorization runs.
     */
    fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * Appelé quand les permissions sont accordées
     */
    fun onPermissionsGranted() {
        // Refreshes authorization after a grant and starts a search unless a position is already
        // AVAILABLE. requestLocationNow runs without waiting for the last-known lookup, and its
        // guards prevent a duplicate search.
        Log.d("LocationService", "🌍 Permissions accordées - Re-vérification")
        
        // Re-vérifier les autorisations
        checkAuthorization()
        
        // Si les permissions sont maintenant OK, démarrer la localisation
        if (_isAuthorized.value && _locationStatus.value != LocationStatus.AVAILABLE) {
            _locationStatus.value = LocationStatus.SEARCHING
            getLastKnownLocation()
            requestLocationNow()
        }
    }
    
    /**
     * Vérifie si on doit afficher l'alerte "Localisation requise"
     */
    fun shouldShowLocationRequiredAlert(): Boolean {
        // DENIED can also come from SecurityException paths or an unauthorized
        // requestFreshLocation, so the live permission check confirms that neither permission is
        // actually held before the alert is shown.
        return _locationStatus.value == LocationStatus.DENIED && !hasLocationPermission()
    }

    /**
     * Live check of the fine permission only; a coarse-only grant returns false.
     */
    fun hasPreciseLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Before Android 10 there is no separate background permission, so true is returned there
     * whether or not any location permission is granted.
     */
    fun hasBackgroundLocationPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * Branch order matters: precise with background is tested before precise alone, then coarse.
     * The returned labels are display text, not codes to compare against.
     */
    fun getPermissionLevel(): String {
        return when {
            hasPreciseLocationPermission() && hasBackgroundLocationPermission() -> {
                "Autorisé tout le temps (précis)"
            }
            hasPreciseLocationPermission() && !hasBackgroundLocationPermission() -> {
                "Autorisé pendant l'utilisation (précis)"
            }
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED -> {
                "Autorisé (approximatif uniquement)"
            }
            else -> "Non autorisé"
        }
    }

    // MARK: - Gestion des erreurs

    private fun handleLocationTimeout() {
        // Called by the watchdog 45 s into a search that is still SEARCHING. A cache of any age is
        // published as AVAILABLE and ends the handling; tracking stays on and the callback stays
        // registered.
        Log.w("LocationService", "🌍 Timeout de localisation après 45 secondes")
        
        // Utiliser le cache si disponible
        locationCache?.let { cache ->
            Log.d("LocationService", "🗂️ Utilisation du cache après timeout")
            _lastLocation.value = cache
            _locationStatus.value = LocationStatus.AVAILABLE
            return
        }

        // Essayer de récupérer la dernière position connue
        getLastKnownLocation()
        
        // FAILED is set right after the asynchronous last-known lookup starts. If that lookup
        // later finds a position, it replaces FAILED with AVAILABLE, and the restart below is
        // skipped.
        _locationStatus.value = LocationStatus.FAILED
        _errorMessage.value = "Vérifiez vos paramètres"
        
        // Relancer automatiquement la localisation après refreshTimeout
        serviceScope.launch {
            // Example: timeout at 45 s, then 15 s later, still FAILED, the tracking flag is
            // cleared so startLocationServices does not return early. Its new request removes the
            // previous callback when it registers a replacement.
            delay(refreshTimeout)
            
            if (_locationStatus.value == LocationStatus.FAILED) {
                Log.d("LocationService", "🌍 Réactualisation automatique après 1 minute totale")
                // Réinitialiser pour permettre un nouveau timeout
                isTrackingLocation = false
                startLocationServices()
            }
        }
    }

    /**
     * Runs for each empty streaming result. Example with maxRetryCount 5: the first five empty
     * results raise retryCount from 1 to 5 and each schedules a last-known lookup 2 s later if
     * still tracking; the sixth reports FAILED, stops tracking and cancels the watchdog. Any
     * received position resets the count.
     */
    private fun handleLocationRetry() {
        if (retryCount < maxRetryCount) {  // Maximum 5 tentatives
            retryCount++
            Log.d("LocationService", "🌍 Nouvelle tentative $retryCount/${maxRetryCount}")
            
            // Réessayer après 2 secondes
            serviceScope.launch {
                delay(2000)
                if (isTrackingLocation) {
                    getLastKnownLocation()
                }
            }
        } else {
            Log.e("LocationService", "🌍 Échec après $maxRetryCount tentatives")
            _locationStatus.value = LocationStatus.FAILED
            _errorMessage.value = "Impossible d'obtenir la position après plusieurs tentatives"
            isTrackingLocation = false
            timeoutJob?.cancel()
        }
    }

    /**
     * Maps the exception message text to a user message; a null message falls to the generic
     * branch. Every branch sets FAILED and clears the tracking flag, so the next
     * requestLocationNow can start a new search.
     */
    private fun handleLocationError(error: Exception) {
        Log.e("LocationService", "🌍 Erreur de localisation: ${error.message}", error)

        when {
            error.message?.contains("NETWORK_PROVIDER") == true -> {
                _locationStatus.value = LocationStatus.FAILED
                _errorMessage.value = "Réseau requis pour la localisation - Activez le WiFi ou les données mobiles"
            }
            error.message?.contains("GPS_PROVIDER") == true -> {
                _locationStatus.value = LocationStatus.FAILED
                _errorMessage.value = "GPS requis - Activez la localisation dans les paramètres"
            }
            else -> {
                _locationStatus.value = LocationStatus.FAILED
                _errorMessage.value = "Erreur de localisation: ${error.message}"
            }
        }

        isTrackingLocation = false
    }

    // MARK: - Utilitaires

    fun openSettingsIfNeeded() {
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK. If the
        // location settings screen cannot be opened, the app's own details page is tried, and a
        // second failure is only logged.
        try {
            val intent = android.content.Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Log.d("LocationService", "🌍 Ouverture des paramètres de localisation")
        } catch (e: Exception) {
            Log.e("LocationService", "🌍 Impossible d'ouvrir les paramètres: $e")
            // Essayer d'ouvrir les paramètres de l'application
            try {
                val intent = android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = android.net.Uri.fromParts("package", context.packageName, null)
                intent.data = uri
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e2: Exception) {
                Log.e("LocationService", "🌍 Impossible d'ouvrir les paramètres de l'app: $e2")
            }
        }
    }

    /**
     * Used only for log messages; values other than the four listed print as UNKNOWN.
     */
    private fun getPriorityName(priority: Int): String {
        return when (priority) {
            LocationRequest.PRIORITY_HIGH_ACCURACY -> "HIGH_ACCURACY"
            LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY -> "BALANCED_POWER"
            LocationRequest.PRIORITY_LOW_POWER -> "LOW_POWER"
            Priority.PRIORITY_PASSIVE -> "PASSIVE"
            else -> "UNKNOWN"
        }
    }

    // MARK: - Vérification du statut des paramètres
    
    fun checkProvidersStatus(): Pair<Boolean, Boolean> {
        // Synchronous snapshot of provider enablement; it has no side effects besides logging, so
        // it is safe to call from refreshOnAppResume before any decision.
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        
        Log.d("LocationService", "🌍 Status providers - GPS: $gpsEnabled, Network: $networkEnabled")
        
        return Pair(gpsEnabled, networkEnabled)
    }

    // Forcer le rafraîchissement de la position
    fun forceLocationRefresh() {
        // Unlike requestFreshLocation, this keeps the published position and the status. The
        // restart happens through checkAuthorization, whose settings check calls
        // requestLocationNow, which finds an empty cache and starts a new search.
        Log.d("LocationService", "🌍 Forçage du rafraîchissement de la position")

        // Réinitialiser le cache
        locationCache = null
        cacheTimestamp = 0

        // Arrêter et redémarrer les services
        stopLocationServices()

        // Vérifier l'autorisation et redémarrer
        checkAuthorization()
    }

    // À appeler quand l'app revient au premier plan
    fun refreshOnAppResume() {
        // Decides what to do on return to the foreground from the previous status and current
        // provider state. DENIED or FAILED with a provider now on triggers forceLocationRefresh. A
        // working status with both providers off becomes FAILED without stopping updates. Every
        // other combination re-checks authorization.
        Log.d("LocationService", "🌍 Rafraîchissement lors du retour dans l'app")
        
        // Revérifier l'état des paramètres GPS
        val (gpsEnabled, networkEnabled) = checkProvidersStatus()
        
        // DENIED counts as disabled here as well, so a permission-denied state with providers on
        // also goes through forceLocationRefresh and a fresh permission check.
        val wasDisabled = _locationStatus.value == LocationStatus.DENIED || _locationStatus.value == LocationStatus.FAILED
        val isNowEnabled = gpsEnabled || networkEnabled
        
        // Si l'utilisateur a réactivé le GPS, redémarrer la localisation
        if (wasDisabled && isNowEnabled) {
            Log.d("LocationService", "🌍 GPS réactivé - Redémarrage des services")
            forceLocationRefresh()
        } else if (!wasDisabled && !isNowEnabled) {
            // GPS a été désactivé entre-temps
            Log.d("LocationService", "🌍 GPS désactivé - Mise à jour du statut")
            _locationStatus.value = LocationStatus.FAILED
            _errorMessage.value = "GPS désactivé"
        } else {
            // Revérifier les autorisations normalement
            checkAuthorization()
            
            // Si on n'a pas de position fraîche, forcer la recherche
            if (_isAuthorized.value) {
                // Same one-minute cache window as requestLocationNow, measured from
                // cacheTimestamp.
                val hasRecentPosition = locationCache != null && 
                    System.currentTimeMillis() - cacheTimestamp < cacheValidityMs
                
                if (!hasRecentPosition && _locationStatus.value != LocationStatus.SEARCHING) {
                    Log.d("LocationService", "🌍 Position ancienne détectée lors du retour, relance de la recherche")
                    _locationStatus.value = LocationStatus.SEARCHING
                    requestLocationNow()
                }
            }
        }
    }
}
