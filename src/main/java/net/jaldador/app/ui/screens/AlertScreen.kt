package net.jaldador.app.ui.screens

import android.Manifest
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.LocationSearching
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.jaldador.app.services.AlertStatusService
import net.jaldador.app.services.AuthService
import net.jaldador.app.services.LocationService
import net.jaldador.app.services.LocationStatus
import net.jaldador.app.services.NetworkService
import net.jaldador.app.services.SubscriptionService
import net.jaldador.app.services.ThemeService
import net.jaldador.app.ui.components.AlertSentNotification
import net.jaldador.app.ui.components.AlertStatusNotification

@Composable
fun AlertScreen(
    authService: AuthService,
    networkService: NetworkService,
    subscriptionService: SubscriptionService,
    locationService: LocationService
) {
    val context = LocalContext.current
    val isDarkTheme = isSystemInDarkTheme()

    // getInstance is called once per composition through remember, so recompositions reuse the
    // same service.
    val alertStatusService = remember { AlertStatusService.getInstance(context) }
    val themeService = remember { ThemeService.getInstance(context) }

    // State from services
    val currentUser by authService.getCurrentUser().collectAsStateWithLifecycle()
    val isConnected by networkService.isConnected().collectAsStateWithLifecycle()
    val locationStatus by locationService.getLocationStatus().collectAsStateWithLifecycle()
    val locationPrecision by locationService.getLocationPrecision().collectAsStateWithLifecycle()
    val lastLocation by locationService.getLastLocation().collectAsStateWithLifecycle()
    val alertStatus by alertStatusService.getAlertStatus().collectAsStateWithLifecycle()
    val isAlertLoading by alertStatusService.isLoading().collectAsStateWithLifecycle()
    val subscriptionStatus by subscriptionService.getSubscriptionStatus().collectAsStateWithLifecycle()

    val scope = rememberCoroutineScope()

    // Local state
    var hasActiveRipple by remember { mutableStateOf(false) }
    var hasPulseAnimation by remember { mutableStateOf(false) }
    var isMainButtonPressed by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }
    // A single nullable value means at most one dialog is shown. Setting a new type replaces the
    // current one, and null closes it.
    var activeAlert by remember { mutableStateOf<AlertType?>(null) }
    var isSendingAlert by remember { mutableStateOf(false) }
    var showAlertSentNotification by remember { mutableStateOf(false) }
    var showAlertStatusNotification by remember { mutableStateOf(false) }
    var timeRefreshTick by remember { mutableStateOf(0) }
    var secondaryTick by remember { mutableStateOf(0) }

    // Location permission launcher (Android)
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val granted = permissions.values.any { it }
        // Having either permission is enough, so a coarse-only grant still starts location
        // services. Only refusing both opens the location-required dialog.
        if (granted) {
            locationService.startLocationServices()
            locationService.requestSingleLocation()
        } else {
            activeAlert = AlertType.LOCATION_REQUIRED
        }
    }

    // Theme colors
    val backgroundColor = MaterialTheme.colorScheme.background
    val textColor = MaterialTheme.colorScheme.onBackground
    val secondaryTextColor = MaterialTheme.colorScheme.onSurfaceVariant
    val cardBackgroundColor = MaterialTheme.colorScheme.surface
    val borderColor = MaterialTheme.colorScheme.outlineVariant

    // Startup
    LaunchedEffect(Unit) {
        Log.d("AlertScreen", "🌍 Démarrage du LocationService")
        locationService.startLocationServices()
        locationService.requestSingleLocation()

        Log.d("AlertScreen", "📄 Vérification abonnement au démarrage")
        subscriptionService.checkSubscription()

        hasPulseAnimation = true
        hasActiveRipple = true

        // The refresh runs in a child coroutine after the startup steps above have been issued.
        launch {
            alertStatusService.refresh()
            locationService.refreshOnAppResume()
        }
    }

    // Clean up on disappear
    DisposableEffect(Unit) {
        // Observation stops when the screen leaves composition. Startup calls refresh once, so
        // re-entering the screen starts it again.
        onDispose {
            alertStatusService.stopObserving()
        }
    }

    // App resume observer
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                locationService.refreshOnAppResume()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when lifecycleOwner changes, prevents resume
        // callbacks to a screen no longer shown.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Request permission at launch without loop
    LaunchedEffect(Unit) {
        Log.d("AlertScreen", "🚀 AlertView apparue - Démarrage de la localisation")
        if (!locationService.hasLocationPermission()) {
            Log.d("AlertScreen", "📍 Pas de permissions au démarrage - Demande immédiate")
            // The permission request starts 500 ms after first composition instead of immediately.
            // This effect is keyed on Unit, so the request is made once per entry into
            // composition, not on every recomposition.
            delay(500)
            locationPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        } else {
            // With permission already held, this path refreshes and restarts services directly
            // without showing a prompt.
            locationService.refreshOnAppResume()
            locationService.startLocationServices()
        }
    }

    // React to location status changes
    LaunchedEffect(locationStatus) {
        // Statuses not listed here, such as AVAILABLE, COARSE_ONLY, NOT_DETERMINED and SEARCHING,
        // trigger no action.
        when (locationStatus) {
            LocationStatus.AUTHORIZED, LocationStatus.AUTHORIZED_ALWAYS, LocationStatus.AUTHORIZED_WHEN_IN_USE -> {
                Log.d("AlertScreen", "📍 Permissions accordées")
                locationService.startLocationServices()
            }
            LocationStatus.LOADING -> Log.d("AlertScreen", "📍 Localisation en cours...")
            LocationStatus.DENIED -> {
                Log.d("AlertScreen", "📍 Permissions refusées")
                // The delay runs inside an effect keyed on locationStatus. If the status changes
                // before the 5 s elapse, the effect is cancelled and refreshOnAppResume is not
                // called for this DENIED state.
                delay(5000)
                locationService.refreshOnAppResume()
            }
            LocationStatus.FAILED -> {
                Log.d("AlertScreen", "📍 Localisation désactivée")
                // Same pattern as DENIED, with a 10 s wait. A status change during the wait
                // cancels the refresh.
                delay(10000)
                locationService.refreshOnAppResume()
            }
            else -> {}
        }
    }

    // Tick every 5 seconds so relative times are refreshed
    LaunchedEffect(Unit) {
        // This loop runs until the screen leaves composition, which cancels the LaunchedEffect.
        // Each increment is the only thing that makes the relative times advance.
        while (true) {
            delay(5000)
            timeRefreshTick += 1
            Log.d("AlertScreen", "⏰ Rafraîchissement du temps: tick $timeRefreshTick")
        }
    }

    // A null status or null permissions counts as no subscription.
    val hasValidSubscription = subscriptionStatus?.permissions?.canSendAlerts == true

    // --- Layout principal ---
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Spacer(Modifier.height(8.dp))

            // Header: salutation + status card
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(15.dp)
            ) {
                // The greeting is skipped when the first name is empty.
                currentUser?.let { user ->
                    if (user.prenom.isNotEmpty()) {
                        Text(
                            text = "${getGreeting()} ${user.prenom}",
                            color = textColor,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // The status card appears only when an alert status exists. Tapping it opens the
                // status notification.
                alertStatus?.let { alert ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp)
                            .padding(top = 8.dp)
                            .clickable { showAlertStatusNotification = true },
                        colors = CardDefaults.cardColors(containerColor = cardBackgroundColor),
                        border = BorderStroke(1.dp, borderColor),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(40.dp)
                                    .clip(CircleShape)
                                    .background(
                                        getStatusColor(alert)
                                            .copy(alpha = 0.2f)
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    imageVector = getStatusIcon(alert.status),
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = getStatusColor(alert)
                                )
                            }

                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Text(
                                        text = getStatusLabel(alert),
                                        color = textColor,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    // The locally recorded send time is preferred, and
                                    // dateCreation is used when it is null.
                                    Text(
                                        text = formatTime(alert.localSentTime ?: alert.dateCreation),
                                        color = secondaryTextColor,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Medium
                                    )
                                }

                                val timeAgo = getTimeAgo(
                                    alert.localSentTime ?: alert.dateCreation,
                                    alert.localStatusChangeTime,
                                    alert.status
                                )
                                Text(
                                    text = timeAgo,
                                    color = secondaryTextColor,
                                    fontSize = 12.sp,
                                    modifier = Modifier.semantics {
                                        // The timeRefreshTick read here invalidates this scope
                                        // every 5 s. That recomputes timeAgo against the current
                                        // clock even when the alert itself has not changed.
                                        // Removing the read freezes the relative time until some
                                        // other state changes.
                                        contentDescription = "time-$timeRefreshTick"
                                    }
                                )
                            }

                            Icon(
                                imageVector = Icons.Default.ChevronRight,
                                contentDescription = null,
                                modifier = Modifier.size(12.dp),
                                tint = secondaryTextColor
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(40.dp))

            // Central button
            Box(
                modifier = Modifier.padding(bottom = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                // The same condition decides the colours, the ripple and part of enabled, so the
                // button looks active exactly when it accepts clicks outside a send.
                val isAlertEnabled = isConnected && hasValidSubscription

                val buttonColor = if (isAlertEnabled) Color(0xFFFF0000) else Color.Gray

                val gradientColors = if (isAlertEnabled) {
                    listOf(Color(0xFFFF0000), Color(0xFFCC0000))
                } else {
                    listOf(Color(0xFFB3B3B3), Color(0xFF999999))
                }

                // ripple effect
                if (isAlertEnabled) {
                    val infinite = rememberInfiniteTransition(label = "ripple")
                    val scale1 by infinite.animateFloat(
                        initialValue = 1.0f,
                        targetValue = 1.06f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(2000, easing = EaseInOut),
                            repeatMode = RepeatMode.Reverse
                        ),
                        label = "ripple1Scale"
                    )
                    val opacity by infinite.animateFloat(
                        initialValue = 0.04f,
                        targetValue = 0.08f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(2000, easing = EaseInOut),
                            repeatMode = RepeatMode.Reverse
                        ),
                        label = "ripple1Alpha"
                    )

                    Box(
                        modifier = Modifier
                            .size(200.dp)
                            .scale(scale1)
                            .clip(CircleShape)
                            .background(Color(0xFFFF0000).copy(alpha = opacity))
                    )

                    // This ring uses a longer period (2400 ms versus 2000 ms) and a 300 ms start
                    // delay. That keeps the two rings out of step.
                    val scale2 by infinite.animateFloat(
                        initialValue = 1.0f,
                        targetValue = 1.08f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(2400, easing = EaseInOut, delayMillis = 300),
                            repeatMode = RepeatMode.Reverse
                        ),
                        label = "ripple2Scale"
                    )
                    val opacity2 by infinite.animateFloat(
                        initialValue = 0.06f,
                        targetValue = 0.12f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(2400, easing = EaseInOut, delayMillis = 300),
                            repeatMode = RepeatMode.Reverse
                        ),
                        label = "ripple2Alpha"
                    )

                    Box(
                        modifier = Modifier
                            .size(200.dp)
                            .scale(scale2),
                        contentAlignment = Alignment.Center
                    ) {
                        // The 8 dp padding between the two clips draws the inner disc at 184 dp
                        // inside the 200 dp ring.
                        Box(
                            modifier = Modifier
                                .size(200.dp)
                                .clip(CircleShape)
                                .background(Color.Transparent)
                                .padding(8.dp)
                                .clip(CircleShape)
                                .background(Color(0xFFFF0000).copy(alpha = opacity2))
                        )
                    }
                }

                // The enabled state repeats isAlertEnabled and also blocks clicks while a send is
                // in flight. The click handler therefore runs only when the network and
                // subscription checks already passed at the last recomposition.
                Button(
                    onClick = {
                        if (!networkService.isConnected().value) {
                            activeAlert = AlertType.NETWORK_REQUIRED
                        } else if (subscriptionService.getSubscriptionStatus().value?.permissions?.canSendAlerts != true) {
                            activeAlert = AlertType.SUBSCRIPTION_REQUIRED
                        } else if (!locationService.hasLocationPermission()) {
                            activeAlert = AlertType.LOCATION_REQUIRED
                        } else {
                            // This flag disables the button and swaps in the spinner. Both the
                            // success and the error callback clear it. If either callback were
                            // skipped the button would stay disabled.
                            isSendingAlert = true
                            alertStatusService.sendAlert(
                                authService.getCurrentUser().value,
                                locationService.getLastLocation().value,
                                {
                                    isSendingAlert = false
                                    showAlertSentNotification = true
                                },
                                { message ->
                                    isSendingAlert = false
                                    // The message is stored before activeAlert changes, because
                                    // the ERROR dialog reads errorMessage when it is shown.
                                    errorMessage = message
                                    activeAlert = AlertType.ERROR
                                }
                            )
                        }
                    },
                    modifier = Modifier
                        .size(200.dp)
                        .shadow(
                            elevation = 20.dp,
                            shape = CircleShape,
                            ambientColor = buttonColor.copy(alpha = 0.4f),
                            spotColor = buttonColor.copy(alpha = 0.4f)
                        ),
                    enabled = !isSendingAlert && isConnected && hasValidSubscription,
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Transparent
                    ),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(CircleShape)
                            .background(
                                brush = Brush.radialGradient(
                                    colors = gradientColors,
                                    radius = 200f
                                )
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        if (isSendingAlert) {
                            val infinite = rememberInfiniteTransition(label = "loading")
                            val angle by infinite.animateFloat(
                                initialValue = 0f,
                                targetValue = 360f,
                                animationSpec = infiniteRepeatable(
                                    animation = tween(3000, easing = EaseInOut),
                                    repeatMode = RepeatMode.Restart
                                ),
                                label = "loadingRotation"
                            )

                            CircularProgressIndicator(
                                modifier = Modifier.size(220.dp),
                                color = Color.White.copy(alpha = 0.3f),
                                strokeWidth = 4.dp
                            )
                        } else {
                            val infinite = rememberInfiniteTransition(label = "iconTransition")
                            val opacity by infinite.animateFloat(
                                initialValue = 1f,
                                targetValue = 0.9f,
                                animationSpec = infiniteRepeatable(
                                    animation = tween(1800, easing = EaseInOut),
                                    repeatMode = RepeatMode.Reverse
                                ),
                                label = "iconOpacity"
                            )

                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // The opacity pulse applies only when connected. Offline, the icon
                                // and label stay fully opaque.
                                Icon(
                                    imageVector = Icons.Default.Warning,
                                    contentDescription = null,
                                    modifier = Modifier.size(40.dp),
                                    tint = Color.White.copy(alpha = if (isConnected) opacity else 1f)
                                )
                                Text(
                                    text = "ALERTE",
                                    color = Color.White.copy(alpha = if (isConnected) opacity else 1f),
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // Connection, location and subscription badges
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (!isConnected) {
                    Button(
                        onClick = { activeAlert = AlertType.NETWORK_REQUIRED },
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFFF0000).copy(alpha = 0.18f)
                        ),
                        border = BorderStroke(1.2.dp, Color(0xFFFF0000).copy(alpha = 0.35f)),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
                    ) {
                        Text(
                            text = "Pas de connexion",
                            color = Color(0xFFFF0000),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }

                val currentLocation = lastLocation
                val hasValidLocation = currentLocation != null
                // Age of the last fix in seconds
                val locationAge = if (currentLocation != null) {
                    (System.currentTimeMillis() - currentLocation.time) / 1000
                } else {
                    // With no fix the age is Long.MAX_VALUE, so a missing location never counts as
                    // recent.
                    Long.MAX_VALUE
                }
                // A fix counts as recent under 300 s, which is 5 minutes. For example, a fix taken
                // 240 s ago is recent, while one taken 300 s ago is not.
                val isLocationRecent = locationAge < 300L

                // These when blocks list every LocationStatus without an else. Adding a new status
                // therefore fails compilation until the colour, text and icon are decided. An
                // authorised status shows green only with a recent fix and amber otherwise.
                val locationButtonColor = when (locationStatus) {
                    LocationStatus.AUTHORIZED, LocationStatus.AUTHORIZED_ALWAYS,
                    LocationStatus.AUTHORIZED_WHEN_IN_USE, LocationStatus.AVAILABLE ->
                        if (hasValidLocation && isLocationRecent) Color(0xFF10B981) else Color(0xFFF59E0B)
                    LocationStatus.COARSE_ONLY -> Color(0xFF03A9F4)
                    LocationStatus.DENIED -> Color(0xFFFF0000)
                    LocationStatus.NOT_DETERMINED, LocationStatus.LOADING,
                    LocationStatus.SEARCHING, LocationStatus.FAILED -> Color(0xFFF59E0B)
                }

                // Unlike the colour, this text ignores age, so a stale fix still reads
                // "Localisation activée" while the badge is amber.
                val locationText = when (locationStatus) {
                    LocationStatus.AUTHORIZED, LocationStatus.AUTHORIZED_ALWAYS,
                    LocationStatus.AUTHORIZED_WHEN_IN_USE, LocationStatus.AVAILABLE ->
                        if (hasValidLocation) "Localisation activée" else "Localisation en cours"
                    LocationStatus.COARSE_ONLY -> "Localisation activée"
                    LocationStatus.DENIED -> "Localisation désactivée"
                    LocationStatus.NOT_DETERMINED -> "Localisation en cours"
                    LocationStatus.LOADING -> "Localisation en cours"
                    LocationStatus.SEARCHING -> "Localisation en cours"
                    LocationStatus.FAILED -> "Vérifiez vos paramètres"
                }

                val locationIcon: ImageVector = when (locationStatus) {
                    LocationStatus.AUTHORIZED, LocationStatus.AUTHORIZED_ALWAYS,
                    LocationStatus.AUTHORIZED_WHEN_IN_USE, LocationStatus.AVAILABLE -> Icons.Default.LocationOn
                    LocationStatus.COARSE_ONLY -> Icons.Default.MyLocation
                    LocationStatus.DENIED -> Icons.Default.LocationOff
                    LocationStatus.NOT_DETERMINED -> Icons.Default.AccessTime
                    LocationStatus.LOADING -> Icons.Default.LocationSearching
                    LocationStatus.SEARCHING -> Icons.Default.LocationSearching
                    LocationStatus.FAILED -> Icons.Default.LocationOff
                }

                // Larger badge once a location is available
                val enlarged = (locationStatus == LocationStatus.AUTHORIZED ||
                    locationStatus == LocationStatus.AUTHORIZED_ALWAYS ||
                    locationStatus == LocationStatus.AUTHORIZED_WHEN_IN_USE ||
                    locationStatus == LocationStatus.AVAILABLE) && hasValidLocation

                // enlarged requires an authorised or available status and a non-null fix.
                // COARSE_ONLY always uses the small style.
                Button(
                    onClick = {
                        when (locationStatus) {
                            LocationStatus.DENIED, LocationStatus.FAILED ->
                                activeAlert = AlertType.LOCATION_REQUIRED
                            // When the status is NOT_DETERMINED but permission is already held,
                            // the click does nothing.
                            LocationStatus.NOT_DETERMINED -> {
                                if (!locationService.hasLocationPermission()) {
                                    locationPermissionLauncher.launch(
                                        arrayOf(
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION
                                        )
                                    )
                                }
                            }
                            else -> activeAlert = AlertType.LOCATION_INFO
                        }
                    },
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = locationButtonColor.copy(alpha = if (enlarged) 0.18f else 0.15f)
                    ),
                    border = BorderStroke(
                        if (enlarged) 1.2.dp else 0.5.dp,
                        locationButtonColor.copy(alpha = if (enlarged) 0.35f else 0.3f)
                    ),
                    contentPadding = PaddingValues(
                        horizontal = if (enlarged) 14.dp else 10.dp,
                        vertical = if (enlarged) 6.dp else 4.dp
                    )
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Icon(
                            imageVector = locationIcon,
                            contentDescription = null,
                            modifier = Modifier.size(if (enlarged) 12.dp else 10.dp),
                            tint = locationButtonColor
                        )
                        Text(
                            text = locationText,
                            color = locationButtonColor,
                            fontSize = if (enlarged) 12.sp else 10.sp,
                            fontWeight = if (enlarged) FontWeight.SemiBold else FontWeight.Medium
                        )
                    }
                }

                val currentSubscriptionStatus = subscriptionStatus
                // The badge appears only once a status has loaded and it forbids alerts. While the
                // status is null no badge shows, yet the main button is still disabled because
                // hasValidSubscription is false.
                if (currentSubscriptionStatus != null && !currentSubscriptionStatus.permissions.canSendAlerts) {
                    Spacer(Modifier.width(8.dp))

                    Button(
                        onClick = { activeAlert = AlertType.SUBSCRIPTION_REQUIRED },
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFFF0000).copy(alpha = 0.18f)
                        ),
                        border = BorderStroke(1.2.dp, Color(0xFFFF0000).copy(alpha = 0.35f)),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
                    ) {
                        Text(
                            text = "Pas d'abonnement",
                            color = Color(0xFFFF0000),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }

            // The weighted spacer takes the leftover height, which keeps the content at the top.
            Spacer(Modifier.weight(1f))
        }
    }

    // Dialogs
    activeAlert?.let { alert ->
        when (alert) {
            AlertType.ERROR -> {
                AlertDialog(
                    onDismissRequest = { activeAlert = null },
                    confirmButton = {
                        TextButton(onClick = { activeAlert = null }) {
                            Text("OK")
                        }
                    },
                    title = { Text("Erreur") },
                    text = { Text(errorMessage) }
                )
            }
            AlertType.LOCATION_REQUIRED -> {
                AlertDialog(
                    onDismissRequest = { activeAlert = null },
                    confirmButton = {
                        TextButton(onClick = {
                            locationService.openSettingsIfNeeded()
                            activeAlert = null
                        }) {
                            Text("Paramètres")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { activeAlert = null }) {
                            Text("Annuler")
                        }
                    },
                    title = { Text("Localisation requise") },
                    text = { Text("Activez la localisation pour envoyer une alerte.") }
                )
            }
            AlertType.LOCATION_INFO -> {
                val permissionLevel = locationService.getPermissionLevel()
                // Only the permission level is interpolated into the fallback text. The three
                // named statuses have fixed messages.
                val (title, message, needsAction) = when (locationStatus) {
                    LocationStatus.AUTHORIZED_ALWAYS -> Triple(
                        "Localisation configurée",
                        "✅ Parfait ! Vous avez autorisé la localisation \"Tout le temps\".\n\nC'est le réglage optimal pour JaldaDor car il permet au widget de fonctionner même quand l'application est fermée.",
                        false
                    )
                    LocationStatus.AUTHORIZED_WHEN_IN_USE -> Triple(
                        "Améliorer la localisation",
                        "⚠️ Vous avez autorisé la localisation \"Pendant l'utilisation\" uniquement.\n\nPour que le widget fonctionne correctement, nous recommandons de passer en \"Autoriser tout le temps\" dans les paramètres de l'application.",
                        true
                    )
                    LocationStatus.COARSE_ONLY -> Triple(
                        "Améliorer la précision",
                        "📍 Vous avez activé la localisation approximative.\n\nPour une meilleure précision en cas d'urgence, activez \"Utiliser la position exacte\" dans les paramètres de localisation.",
                        true
                    )
                    else -> Triple(
                        "Pourquoi la localisation ?",
                        "La localisation est primordiale pour l'envoi d'alertes car elle permet de vous localiser précisément et aide à une prise en charge optimale de votre alerte.\n\nNiveau actuel : $permissionLevel",
                        false
                    )
                }

                // When no action is needed, dismissButton is null, so only the OK button is shown.
                AlertDialog(
                    onDismissRequest = { activeAlert = null },
                    confirmButton = {
                        if (needsAction) {
                            TextButton(onClick = {
                                locationService.openSettingsIfNeeded()
                                activeAlert = null
                            }) {
                                Text("Paramètres")
                            }
                        } else {
                            TextButton(onClick = { activeAlert = null }) {
                                Text("OK")
                            }
                        }
                    },
                    dismissButton = if (needsAction) {
                        {
                            TextButton(onClick = { activeAlert = null }) {
                                Text("Plus tard")
                            }
                        }
                    } else {
                        null
                    },
                    title = { Text(title) },
                    text = { Text(message) }
                )
            }
            AlertType.NETWORK_REQUIRED -> {
                AlertDialog(
                    onDismissRequest = { activeAlert = null },
                    confirmButton = {
                        TextButton(onClick = { activeAlert = null }) {
                            Text("OK")
                        }
                    },
                    title = { Text("Pas de connexion") },
                    text = { Text("Vérifiez votre connexion internet.") }
                )
            }
            AlertType.SUBSCRIPTION_REQUIRED -> {
                AlertDialog(
                    onDismissRequest = { activeAlert = null },
                    confirmButton = {
                        TextButton(onClick = {
                            scope.launch {
                                subscriptionService.checkSubscription()
                            }
                            activeAlert = null
                        }) {
                            Text("Vérifier")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { activeAlert = null }) {
                            Text("Annuler")
                        }
                    },
                    title = { Text("Abonnement requis") },
                    text = { Text("Un abonnement actif est nécessaire pour envoyer des alertes.") }
                )
            }
        }
    }

    // Notifications
    AlertSentNotification(
        visible = showAlertSentNotification,
        onDismiss = { showAlertSentNotification = false },
        onAction = { showAlertSentNotification = false },
        service = alertStatusService
    )

    AlertStatusNotification(
        visible = showAlertStatusNotification,
        onDismiss = { showAlertStatusNotification = false },
        alertStatus = alertStatus,
        service = alertStatusService
    )
}
