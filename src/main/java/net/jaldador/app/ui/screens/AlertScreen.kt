/*
 * Renders the alert screen, which shows a greeting, a card for the latest alert, a large send
 * button enabled only when online with send permission, and badges for connection, location and
 * subscription. Service flows are collected as lifecycle-aware state. Remembered local state
 * (activeAlert, isSendingAlert, the notification flags and a 5-second tick) decides which dialog,
 * spinner or notification appears. A tap runs sendAlert, which checks the subscription and any
 * running alert, asks for a fresh position, then waits up to 15 s on a main-thread coroutine
 * before performAlertSend calls the API and starts status monitoring. Failures come back through
 * callbacks that fill errorMessage and open the error dialog.
 */
package net.jaldador.app.ui.screens

import android.Manifest
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.LocationSearching
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Send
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.jaldador.app.models.AlertStatus
import net.jaldador.app.services.AlertStatusService
import net.jaldador.app.services.AuthService
import net.jaldador.app.services.LocationService
import net.jaldador.app.services.LocationStatus
import net.jaldador.app.services.NetworkService
import net.jaldador.app.services.SubscriptionService
import net.jaldador.app.ui.components.AlertSentNotification
import net.jaldador.app.ui.components.AlertStatusNotification

/**
 * Gets its four services from the caller. The alert-status service is fetched separately through
 * its static accessor using the current context. All dialogs and notifications are driven by state
 * held inside this function.
 */
@Composable
fun AlertScreen(
    authService: AuthService,
    networkService: NetworkService,
    subscriptionService: SubscriptionService,
    locationService: LocationService
) {
    // The context is used only to obtain the alert-status service below.
    val context = LocalContext.current

    // Wrapping the accessor in remember keeps one instance for the lifetime of this call site, so
    // recompositions do not call getInstance again.
    val alertStatusService = remember { AlertStatusService.getInstance(context) }

    // State from services
    val currentUser by authService.currentUser.collectAsStateWithLifecycle()
    // Each collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes afterward. The values read here can therefore lag the services while the screen is
    // in the background.
    val isConnected by networkService.isConnected.collectAsStateWithLifecycle()
    val locationStatus by locationService.locationStatus.collectAsStateWithLifecycle()
    val lastLocation by locationService.lastLocation.collectAsStateWithLifecycle()
    // alertStatus is null when the service has no current alert. In that case the status card is
    // not composed, and the status notification receives null.
    val alertStatus by alertStatusService.alertStatus.collectAsStateWithLifecycle()
    // subscriptionStatus stays null until a check has produced a result. Both the button gating
    // and the badges treat null differently from a loaded status, as noted at each use.
    val subscriptionStatus by subscriptionService.subscriptionStatus.collectAsStateWithLifecycle()

    // This scope is cancelled when AlertScreen leaves composition, and only the subscription
    // dialog's check uses it. The send flow launches on its own main-dispatcher scope instead.
    val scope = rememberCoroutineScope()

    // Local state
    var errorMessage by remember { mutableStateOf("") }
    // null means no dialog is shown. Only one dialog can be visible at a time, so setting a new
    // AlertType replaces whatever dialog was open.
    var activeAlert by remember { mutableStateOf<AlertType?>(null) }
    // isSendingAlert is true from the moment sendAlert starts waiting for a position until its
    // success or error callback runs. While it is true, the button is disabled and shows the
    // spinner.
    var isSendingAlert by remember { mutableStateOf(false) }
    // Both flags are cleared only by their notification's own dismiss or tap callbacks.
    var showAlertSentNotification by remember { mutableStateOf(false) }
    var showAlertStatusNotification by remember { mutableStateOf(false) }
    // timeRefreshTick is bumped every 5 s by the loop effect below. Reading it in the status card
    // forces that card to recompose, so relative times stay current.
    var timeRefreshTick by remember { mutableStateOf(0) }

    // Location permission launcher (Android)
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val granted = permissions.values.any { it }
        // any() over all returned values means a single granted permission is enough. For example,
        // {fine=false, coarse=true} starts location services and asks for one position, while an
        // empty result map shows the location dialog.
        if (granted) {
            locationService.startLocationServices()
            locationService.requestSingleLocation()
        } else {
            // A denial, or a dismissed system prompt that returns no grants, surfaces the
            // location-required dialog, which offers the settings shortcut.
            activeAlert = AlertType.LOCATION_REQUIRED
        }
    }

    // Theme colors
    val backgroundColor = MaterialTheme.colorScheme.background
    // Theme colours are read on every composition, so a theme change while the screen is shown is
    // picked up on the next recomposition.
    val textColor = MaterialTheme.colorScheme.onBackground
    val secondaryTextColor = MaterialTheme.colorScheme.onSurfaceVariant
    val cardBackgroundColor = MaterialTheme.colorScheme.surface
    val borderColor = MaterialTheme.colorScheme.outlineVariant

    // Startup
    LaunchedEffect(Unit) {
        // Keyed on Unit, this effect runs once each time AlertScreen enters composition. It starts
        // location first, then checks the subscription.
        Log.d("AlertScreen", "🌍 Démarrage du LocationService")
        locationService.startLocationServices()
        locationService.requestSingleLocation()

        Log.d("AlertScreen", "📄 Vérification abonnement au démarrage")
        // The status check and location refresh are launched only after checkSubscription returns.
        // Being a child coroutine, they are cancelled together with this effect.
        subscriptionService.checkSubscription()

        // The nested launch lets the remaining work run without holding up the end of the effect
        // body. It stays tied to the effect's lifetime.
        launch {
            alertStatusService.checkAlertStatus()
            locationService.refreshOnAppResume()
        }
    }

    // Clean up on disappear
    DisposableEffect(Unit) {
        onDispose {
            // Stops the monitoring that performAlertSend starts after a successful send. Leaving
            // this screen therefore ends status polling even if an alert is still running.
            alertStatusService.stopStatusMonitoring()
        }
    }

    // App resume observer
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so the observer is removed and added again if the owner changes. It
    // is also removed when the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Refreshes location on every ON_RESUME, including the resume that follows the
                // system permission dialog or a return from the settings screen.
                locationService.refreshOnAppResume()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Without this removal, the observer would keep calling into the location service after
        // the screen is gone.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Request permission at launch without loop
    LaunchedEffect(Unit) {
        // This is a separate Unit-keyed effect that runs concurrently with the startup effect
        // above. Both therefore call startLocationServices when the screen first appears.
        Log.d("AlertScreen", "🚀 AlertView apparue - Démarrage de la localisation")
        if (!locationService.hasLocationPermission()) {
            Log.d("AlertScreen", "📍 Pas de permissions au démarrage - Demande immédiate")
            // Waits half a second before prompting. If the screen leaves composition during that
            // delay, the coroutine is cancelled and no prompt is shown.
            delay(500)
            // The result of this request arrives in the launcher callback declared above, not in
            // this effect.
            locationPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        } else {
            // With permission already held, the location is refreshed and services are started
            // again, in addition to the startup effect's own calls.
            locationService.refreshOnAppResume()
            locationService.startLocationServices()
        }
    }

    // React to location status changes
    LaunchedEffect(locationStatus) {
        // The effect restarts whenever locationStatus changes, which cancels any pending delay
        // below. For example, the refresh after DENIED fires only if the status remains DENIED for
        // a full 5 seconds.
        when (locationStatus) {
            LocationStatus.AUTHORIZED, LocationStatus.AUTHORIZED_ALWAYS, LocationStatus.AUTHORIZED_WHEN_IN_USE -> {
                Log.d("AlertScreen", "📍 Permissions accordées")
                // All three authorized variants restart location services whenever the status
                // moves into one of them.
                locationService.startLocationServices()
            }
            LocationStatus.LOADING -> Log.d("AlertScreen", "📍 Localisation en cours...")
            LocationStatus.DENIED -> {
                Log.d("AlertScreen", "📍 Permissions refusées")
                // Retries after 5 s. If the refresh leaves the status unchanged, the effect is not
                // relaunched, so no further retry happens until the status changes.
                delay(5000)
                locationService.refreshOnAppResume()
            }
            LocationStatus.FAILED -> {
                Log.d("AlertScreen", "📍 Localisation désactivée")
                // FAILED waits twice as long as DENIED before refreshing. The same rule applies:
                // one retry per transition into this status.
                delay(10000)
                locationService.refreshOnAppResume()
            }
            else -> {}
        }
    }

    // Tick every 5 seconds so relative times are refreshed
    LaunchedEffect(Unit) {
        // The infinite loop ends only when the effect is cancelled as AlertScreen leaves
        // composition. The tick therefore grows by one every 5 s while the screen is shown.
        while (true) {
            delay(5000)
            timeRefreshTick += 1
            Log.d("AlertScreen", "⏰ Rafraîchissement du temps: tick $timeRefreshTick")
        }
    }

    // The safe calls and the == true comparison make a missing status, or missing permissions,
    // count as false. The button stays disabled until a subscription check has produced a status.
    val hasValidSubscription = subscriptionStatus?.permissions?.canSendAlerts == true

    // --- Layout principal ---
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor),
        contentAlignment = Alignment.TopStart
    ) {
        // The outer column stacks the header, the central button and the badges from the top. The
        // trailing weighted spacer absorbs the remaining height.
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
                // The greeting is shown only when a user is signed in and their first name is
                // non-empty. The time of day comes from getGreeting.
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

                // The card appears only while the service holds an alert. Tapping it opens the
                // status notification, which is composed at the end of this function.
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
                            // The circle behind the icon uses the status colour at 20% alpha,
                            // while the icon itself uses the same colour fully opaque.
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
                                // getStatusIcon receives the raw status string, whereas colour and
                                // label come from the alert's statusInfo.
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
                                    // Prefers the locally recorded send time and falls back to the
                                    // server creation date. This is the same base date that
                                    // getTimeAgo uses below.
                                    Text(
                                        text = formatTime(alert.localSentTime ?: alert.dateCreation),
                                        color = secondaryTextColor,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Medium
                                    )
                                }

                                // Read in composition, the tick invalidates this scope every
                                // 5 s, which recomputes timeAgo against the current clock even
                                // when the alert itself has not changed. A read inside the
                                // semantics block below alone would not recompose anything.
                                val tick = timeRefreshTick
                                // For a finished alert, getTimeAgo measures from
                                // localStatusChangeTime when it is set. Otherwise it measures from
                                // the same base date as the clock time above.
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
                                        // The description changes with every tick, for example
                                        // "time-3" then "time-4". This is the value that makes the
                                        // tick read part of composition rather than only of
                                        // semantics.
                                        contentDescription = "time-$tick"
                                    }
                                )
                            }

                            // The chevron is decorative. The whole card is clickable through the
                            // Card modifier.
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
                // This flag matches the button's enabled condition apart from isSendingAlert.
                // During a send, the ripple and red colours therefore stay on while the button is
                // disabled.
                val isAlertEnabled = isConnected && hasValidSubscription

                // buttonColor only tints the shadow. The button face is painted by the gradient
                // below.
                val buttonColor = if (isAlertEnabled) Color(0xFFFF0000) else Color.Gray

                // Two stops are used for the radial gradient: the first at the centre and the
                // second at the edge.
                val gradientColors = if (isAlertEnabled) {
                    listOf(Color(0xFFFF0000), Color(0xFFCC0000))
                } else {
                    listOf(Color(0xFFB3B3B3), Color(0xFF999999))
                }

                // ripple effect
                if (isAlertEnabled) {
                    // The ripple rings exist only while sending is possible. When the flag turns
                    // false, the transition leaves composition and its animations stop.
                    val infinite = rememberInfiniteTransition(label = "ripple")
                    // The first ring grows from 1.0 to 1.06 over 2 s and then shrinks back, giving
                    // a 4 s cycle.
                    val scale1 by infinite.animateFloat(
                        initialValue = 1.0f,
                        targetValue = 1.06f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(2000, easing = EaseInOut),
                            repeatMode = RepeatMode.Reverse
                        ),
                        label = "ripple1Scale"
                    )
                    // Runs on the same 2 s reversing timing as the scale, so the ring is most
                    // opaque when it is largest.
                    val opacity by infinite.animateFloat(
                        initialValue = 0.04f,
                        targetValue = 0.08f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(2000, easing = EaseInOut),
                            repeatMode = RepeatMode.Reverse
                        ),
                        label = "ripple1Alpha"
                    )

                    // The ring is drawn behind the button because it is composed earlier in the
                    // same Box. Its size matches the 200 dp button before scaling.
                    Box(
                        modifier = Modifier
                            .size(200.dp)
                            .scale(scale1)
                            .clip(CircleShape)
                            .background(Color(0xFFFF0000).copy(alpha = opacity))
                    )

                    // The second ring uses a 2.4 s tween with a 300 ms start delay. Because its
                    // period differs from the first ring's 2 s, the two rings drift in and out of
                    // phase.
                    val scale2 by infinite.animateFloat(
                        initialValue = 1.0f,
                        targetValue = 1.08f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(2400, easing = EaseInOut, delayMillis = 300),
                            repeatMode = RepeatMode.Reverse
                        ),
                        label = "ripple2Scale"
                    )
                    // The second ring's opacity runs between 0.06 and 0.12 on the same timing as
                    // its scale.
                    val opacity2 by infinite.animateFloat(
                        initialValue = 0.06f,
                        targetValue = 0.12f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(2400, easing = EaseInOut, delayMillis = 300),
                            repeatMode = RepeatMode.Reverse
                        ),
                        label = "ripple2Alpha"
                    )

                    // This outer box carries the second ring's scale. The tinted disc inside is
                    // inset by the padding.
                    Box(
                        modifier = Modifier
                            .size(200.dp)
                            .scale(scale2),
                        contentAlignment = Alignment.Center
                    ) {
                        // The 8 dp padding is applied between the two clips. The tinted disc is
                        // therefore 184 dp across before the parent's scale is applied.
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

                // The click handler reads .value directly from the services rather than the
                // collected state, so the checks use the latest values at tap time. The first
                // failing check (network, then subscription, then location permission) opens its
                // dialog and stops there.
                Button(
                    onClick = {
                        if (!networkService.isConnected.value) {
                            // This branch is reachable only if the collected isConnected and the
                            // service value disagree, because the button is disabled when offline.
                            activeAlert = AlertType.NETWORK_REQUIRED
                        } else if (subscriptionService.subscriptionStatus.value?.permissions?.canSendAlerts != true) {
                            activeAlert = AlertType.SUBSCRIPTION_REQUIRED
                        } else if (!locationService.hasLocationPermission()) {
                            // Location permission is required here even though sendAlert itself
                            // can continue without authorization and send without coordinates.
                            activeAlert = AlertType.LOCATION_REQUIRED
                        } else {
                            // isSendingAlert disables the button and swaps in the spinner while
                            // the send flow waits for a position. The error callback clears it
                            // too, since the checks before the wait never set it.
                            sendAlert(
                                authService,
                                locationService,
                                alertStatusService,
                                subscriptionService,
                                networkService,
                                { message ->
                                    isSendingAlert = false
                                    // The message comes either from sendAlert's checks or from the
                                    // mapped exception text in performAlertSend.
                                    errorMessage = message
                                    activeAlert = AlertType.ERROR
                                },
                                { showAlertSentNotification = true },
                                { loading -> isSendingAlert = loading }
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
                    // Brush.radialGradient takes its radius in pixels. How far the colour spreads
                    // on screen therefore depends on display density, while the centre defaults to
                    // the middle of the box.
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
                        // The spinner replaces the icon and label for as long as isSendingAlert is
                        // true.
                        if (isSendingAlert) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(220.dp),
                                color = Color.White.copy(alpha = 0.3f),
                                strokeWidth = 4.dp
                            )
                        } else {
                            // The icon and label pulse between full opacity and 0.9 on a 1.8 s
                            // reversing tween.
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
                                // When offline, the pulse value is ignored and both the icon and
                                // the label are drawn fully opaque.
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
                // The no-connection badge opens the same dialog that a tap on the main button
                // shows when offline.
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

                // Copying the delegated state into a local val lets the compiler smart-cast it to
                // non-null in the age calculation.
                val currentLocation = lastLocation
                val hasValidLocation = currentLocation != null
                // Age of the last fix in seconds
                val locationAge = if (currentLocation != null) {
                    (System.currentTimeMillis() - currentLocation.time) / 1000
                } else {
                    // With no fix, the age is Long.MAX_VALUE, so the recency check below is false.
                    Long.MAX_VALUE
                }
                // The age is in whole seconds after integer division. For example, 299,999 ms
                // becomes 299 and counts as recent (under five minutes), while 300,000 ms becomes
                // 300 and does not.
                val isLocationRecent = locationAge < 300L

                // This when has no else branch, so it must cover every LocationStatus value.
                // Adding a value requires handling it here and in the two lookups that follow.
                val locationButtonColor = when (locationStatus) {
                    LocationStatus.AUTHORIZED, LocationStatus.AUTHORIZED_ALWAYS,
                    LocationStatus.AUTHORIZED_WHEN_IN_USE, LocationStatus.AVAILABLE ->
                        if (hasValidLocation && isLocationRecent) Color(0xFF10B981) else Color(0xFFF59E0B)
                    LocationStatus.COARSE_ONLY -> Color(0xFF03A9F4)
                    LocationStatus.DENIED -> Color(0xFFFF0000)
                    LocationStatus.NOT_DETERMINED, LocationStatus.LOADING,
                    LocationStatus.SEARCHING, LocationStatus.FAILED -> Color(0xFFF59E0B)
                }

                // The text ignores recency. An authorized status with any fix, however old, reads
                // "Localisation activée".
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

                // The icon depends only on the status, never on whether a fix exists.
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

                // A tap on DENIED or FAILED opens the location-required dialog. NOT_DETERMINED
                // launches the permission request, but only if permission is still missing;
                // otherwise the tap does nothing. Every other status opens the information dialog.
                Button(
                    onClick = {
                        when (locationStatus) {
                            LocationStatus.DENIED, LocationStatus.FAILED ->
                                activeAlert = AlertType.LOCATION_REQUIRED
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
                    // The icon and the text share locationButtonColor and grow together when
                    // enlarged.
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

                // The local copy allows a smart cast for the permissions access below.
                val currentSubscriptionStatus = subscriptionStatus
                // The badge appears only for a loaded status that forbids sending. A null status
                // shows no badge, even though the main button is disabled in that case too.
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

            // The weighted spacer takes up the leftover height, keeping the content pinned toward
            // the top.
            Spacer(Modifier.weight(1f))
        }
    }

    // Dialogs
    activeAlert?.let { alert ->
        when (alert) {
            // Shows whatever errorMessage was last written. Dismissing the dialog clears
            // activeAlert but leaves the message in place.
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
            // The settings action runs first and the dialog closes afterward. Dismissing or
            // cancelling closes it without any action.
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
                // The permission level is read every time this dialog composes, but it appears
                // only in the generic message of the else branch.
                val permissionLevel = locationService.getPermissionLevel()
                // Triple destructuring picks the title, body and whether a settings action is
                // offered. For example, AUTHORIZED_WHEN_IN_USE gives needsAction = true, so the
                // dialog shows a settings button and a "Plus tard" button.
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

                // Any dismissal, whether by tapping outside or pressing back, simply clears
                // activeAlert.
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
            // This dialog is informational only. It does not recheck the connection.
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
                // The check runs on the composition scope and the dialog closes immediately
                // without waiting for it. An updated status reaches the screen through the
                // collected subscription flow.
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
        isPresented = showAlertSentNotification,
        onDismiss = { showAlertSentNotification = false },
        onTap = { showAlertSentNotification = false },
        alertStatusService = alertStatusService
    )

    // Both notifications are always composed and shown or hidden through isPresented. The status
    // notification can receive a null alertData when no alert exists.
    AlertStatusNotification(
        isPresented = showAlertStatusNotification,
        onDismiss = { showAlertStatusNotification = false },
        alertData = alertStatus,
        alertStatusService = alertStatusService
    )
}

/**
 * Counts a grant only when one of the two named keys maps to true, so a missing key is treated as
 * denied. On success it notifies the location service before starting it. Otherwise it writes the
 * location-required dialog into the caller's MutableState.
 */
private fun handleLocationPermissionsResult(
    locationService: LocationService,
    activeAlert: MutableState<AlertType?>,
    permissions: Map<String, Boolean>
) {
    // The == true comparison turns a missing entry (null) into false.
    val fineLocationGranted = permissions[android.Manifest.permission.ACCESS_FINE_LOCATION] == true
    val coarseLocationGranted = permissions[android.Manifest.permission.ACCESS_COARSE_LOCATION] == true

    if (fineLocationGranted || coarseLocationGranted) {
        Log.d("AlertScreen", "📍 Location permissions granted")
        locationService.onPermissionsGranted()
        locationService.startLocationServices()
    } else {
        activeAlert.value = AlertType.LOCATION_REQUIRED
    }
}


/**
 * Installs a resume observer that refreshes location on every resume. If permission is still
 * missing, it launches the permission request again, so each return to the screen without
 * permission prompts once more.
 */
@Composable
private fun ObserveLocationLifecycle(
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    locationService: LocationService,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) {
    // Keyed on lifecycleOwner. The observer is replaced when the owner changes and removed on
    // dispose.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                Log.d("AlertScreen", "📍 Retour sur AlertScreen - Rafraîchissement de la localisation")
                // The refresh always runs before the permission check, whether or not permission
                // is held.
                locationService.refreshOnAppResume()

                if (!locationService.hasLocationPermission()) {
                    Log.d("AlertScreen", "📍 Pas de permissions - Demande automatique")
                    // The result goes to whatever callback the given launcher was created with.
                    locationPermissionLauncher.launch(
                        arrayOf(
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                }
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose {
            // Removal keeps the lifecycle from holding this observer, and the services it
            // captures, after disposal.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}

// Alert button action: sends the alert and mirrors its error, success and loading callbacks into the screen state
private fun onSendAlertClick(
    authService: AuthService,
    locationService: LocationService,
    alertStatusService: AlertStatusService,
    subscriptionService: SubscriptionService,
    networkService: NetworkService,
    errorMessage: MutableState<String>,
    activeAlert: MutableState<AlertType?>,
    showAlertSentNotification: MutableState<Boolean>,
    isSendingAlert: MutableState<Boolean>
) {
    // Sends through the shared flow but writes its results into MutableState holders rather than
    // delegated locals. Here the error callback sets only the message and the dialog, and the
    // loading flag changes only through the third callback.
    sendAlert(
        authService,
        locationService,
        alertStatusService,
        subscriptionService,
        networkService,
        { message: String ->
            errorMessage.value = message
            activeAlert.value = AlertType.ERROR
        },
        {
            showAlertSentNotification.value = true
        },
        { loading: Boolean ->
            isSendingAlert.value = loading
        }
    )
}

/**
 * Reads the status once when called and reacts to that single value. The DENIED and FAILED
 * branches show a dialog only when the service allows it, the authorized-like and coarse statuses
 * open the information dialog, and the remaining statuses restart location or ask for permission.
 */
private fun handleLocationStatus(
    locationService: LocationService,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    locationStatus: State<LocationStatus>,
    setActiveAlert: (AlertType?) -> Unit
) {
    val status = locationStatus.value
    when (status) {
        LocationStatus.DENIED -> {
            // Without the service's approval, DENIED causes no visible change here.
            if (locationService.shouldShowLocationRequiredAlert()) {
                setActiveAlert(AlertType.LOCATION_REQUIRED)
            }
        }

        LocationStatus.FAILED -> {
            // FAILED with permission held means services are restarted instead of prompting the
            // user.
            if (locationService.hasLocationPermission()) {
                Log.d("AlertScreen", "📍 Redémarrage des services de localisation")
                locationService.startLocationServices()
            } else if (locationService.shouldShowLocationRequiredAlert()) {
                setActiveAlert(AlertType.LOCATION_REQUIRED)
            }
        }

        // COARSE_ONLY is grouped with the authorized statuses, so it also opens the information
        // dialog.
        LocationStatus.AUTHORIZED,
        LocationStatus.AUTHORIZED_ALWAYS,
        LocationStatus.AUTHORIZED_WHEN_IN_USE,
        LocationStatus.COARSE_ONLY,
        LocationStatus.AVAILABLE -> {
            setActiveAlert(AlertType.LOCATION_INFO)
        }

        else -> {
            // NOT_DETERMINED, LOADING and SEARCHING end up here. With permission held, a single
            // position is requested after the restart; without it, the system prompt is launched.
            if (locationService.hasLocationPermission()) {
                Log.d("AlertScreen", "📍 Redémarrage des services de localisation")
                locationService.startLocationServices()
                locationService.requestSingleLocation()
            } else {
                Log.d("AlertScreen", "📍 Demande directe de permissions GPS")
                locationPermissionLauncher.launch(
                    arrayOf(
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            }
        }
    }
}

/**
 * Kotlin's lowercase() is locale-independent, so the match ignores case. Accented and unaccented
 * spellings both map to the same icon: "En_Cours" gives the warning icon, and any unlisted status
 * gives the clock.
 */
private fun getStatusIcon(status: String): ImageVector {
    return when (status.lowercase()) {
        "lancé", "lancer" -> Icons.Default.Send
        "en cours", "en_cours" -> Icons.Default.Warning
        "terminé", "cloture", "clôturé" -> Icons.Default.CheckCircle
        else -> Icons.Default.AccessTime
    }
}

/**
 * Colours come from the colour name in statusInfo, not from the status string. A null alert or an
 * unknown name gives the same neutral grey.
 */
private fun getStatusColor(alertStatus: AlertStatus?): Color {
    if (alertStatus == null) return Color(0xFF6B7280)
    return when (alertStatus.statusInfo.color.lowercase()) {
        "orange" -> Color(0xFFF59E0B)
        "green" -> Color(0xFF10B981)
        "red" -> Color(0xFFFF0000)
        "blue" -> Color(0xFF007AFF)
        else -> Color(0xFF6B7280)
    }
}

/**
 * Falls back to "Alerte" when there is no alert, or when its statusInfo label is null.
 */
private fun getStatusLabel(alertStatus: AlertStatus?): String {
    return alertStatus?.statusInfo?.label ?: "Alerte"
}

/**
 * A new formatter is created on each call, using a 24-hour pattern in the default locale. For
 * example, 14:05 prints as "14:05", and any exception yields "--:--".
 */
private fun formatTime(date: Date): String {
    return try {
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        format.format(date)
    } catch (e: Exception) {
        "--:--"
    }
}

/**
 * Temps écoulé depuis l'envoi, ou depuis le changement de statut pour une alerte terminée ou clôturée
 */
private fun getTimeAgo(sentTime: Date, statusChangeTime: Date?, status: String): String {
    // Every step sits inside try, so any exception produces "Récemment" instead of propagating to
    // composition.
    return try {
        // Only finished statuses measure from the status-change time, and only when it is set.
        // Every other status measures from the send time.
        val referenceDate = when (status.lowercase()) {
            "terminé", "cloture", "clôturé" -> statusChangeTime ?: sentTime
            else -> sentTime
        }
        val now = System.currentTimeMillis()
        // A reference time in the future gives a negative diff. That passes the first check below
        // and shows "À l'instant".
        val diff = now - referenceDate.time
        // Each unit is truncated from the same millisecond diff on its own. For example, 7,384,000
        // ms gives 7384 s, 123 min and 2 h, so the result is "Il y a 2h".
        val seconds = diff / 1000
        val minutes = diff / 60000
        val hours = diff / 3600000
        val days = diff / 86400000
        when {
            // The thresholds are checked from smallest to largest, so the first unit under its
            // limit wins. Anything of 24 h or more is shown in whole days.
            seconds < 5 -> "À l'instant"
            seconds < 60 -> "Il y a ${seconds}s"
            minutes < 60 -> "Il y a ${minutes}min"
            hours < 24 -> "Il y a ${hours}h"
            else -> "Il y a ${days}j"
        }
    } catch (e: Exception) {
        "Récemment"
    }
}

/**
 * Runs its checks synchronously on the caller's thread and returns early on any block. Only after
 * the checks pass does it set loading, request a fresh location and launch the asynchronous
 * wait-and-send.
 */
private fun sendAlert(
    authService: AuthService,
    locationService: LocationService,
    alertStatusService: AlertStatusService,
    subscriptionService: SubscriptionService,
    networkService: NetworkService,
    onError: (String) -> Unit,
    onSuccess: () -> Unit,
    onLoadingChanged: (Boolean) -> Unit
) {
    Log.d("AlertScreen", "🚨 Envoi d'alerte initié")
    
    // 🔒 VÉRIFICATION ABONNEMENT
    val subscriptionStatus = subscriptionService.subscriptionStatus.value
    
    // These logs show the subscription fields that the checks below rely on.
    Log.d("AlertScreen", "🔍 Vérification abonnement:")
    Log.d("AlertScreen", "   Statut existe: ${subscriptionStatus != null}")
    if (subscriptionStatus != null) {
        Log.d("AlertScreen", "   Peut envoyer: ${subscriptionStatus.permissions.canSendAlerts}")
        Log.d("AlertScreen", "   Abonnement valide: ${subscriptionStatus.subscription.valid}")
        Log.d("AlertScreen", "   Message: ${subscriptionStatus.userMessage}")
    }
    
    when {
        // A status not yet loaded blocks the send and reports a please-wait error. It also starts
        // a check that nobody waits for, so the user has to tap again once the status arrives.
        subscriptionStatus == null -> {
            Log.w("AlertScreen", "⚠️ Pas de statut d'abonnement - Vérification forcée")
            onError("🔍 Vérification d'abonnement en cours...\n\nVeuillez patienter puis réessayer.")
            // Forcer une vérification
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    // A failing check is only logged. The user has already seen the please-wait
                    // message and gets no further error.
                    subscriptionService.checkSubscription()
                } catch (e: Exception) {
                    Log.e("AlertScreen", "❌ Erreur vérification abonnement: ${e.message}")
                }
            }
            return
        }
        // When a restriction text exists, it is placed before the user message. Otherwise only the
        // generic "not authorized" heading and the user message are shown.
        !subscriptionStatus.permissions.canSendAlerts -> {
            val message = if (subscriptionStatus.permissions.alertRestriction != null) {
                "🚫 Alerte bloquée\n\n${subscriptionStatus.permissions.alertRestriction}\n\n${subscriptionStatus.userMessage}"
            } else {
                "🚫 Alerte non autorisée\n\n${subscriptionStatus.userMessage}"
            }
            onError(message)
            return
        }
        // This check follows canSendAlerts, so a status that allows alerts but needs renewal is
        // still blocked here.
        subscriptionStatus.needsRenewal -> {
            onError("🔒 Abonnement expiré\n\n${subscriptionStatus.userMessage}\n\nRenouvelez votre abonnement pour envoyer des alertes.")
            return
        }
        // An expiring-soon subscription only logs. The when ends and the send continues.
        subscriptionStatus.isExpiringSoon() -> {
            // Avertissement mais pas de blocage
            Log.d("AlertScreen", "⚠️ Abonnement expire bientôt: ${subscriptionStatus.userMessage}")
        }
    }
    
    // This is the service's current value at tap time, which may differ briefly from the collected
    // state shown on the card.
    val currentAlert = alertStatusService.alertStatus.value
    
    Log.d("AlertScreen", "🔍 Vérification alerte existante:")
    Log.d("AlertScreen", "   Alerte existe: ${currentAlert != null}")
    if (currentAlert != null) {
        Log.d("AlertScreen", "   Statut: ${currentAlert.status}")
        Log.d("AlertScreen", "   En cours: ${currentAlert.isInProgress}")
    }
    
    // Vérifier si une alerte est vraiment en cours
    if (currentAlert != null && 
        (currentAlert.status == "lancer" || 
         currentAlert.status == "lancé" || 
         currentAlert.status == "en cours" ||
         currentAlert.status == "en_cours")) {
        
        // The in-progress test just above compares exact, case-sensitive strings against the four
        // running statuses. For example, "terminé" does not block, and neither does "Lancé" with a
        // capital letter.
        val message = "Une alerte est déjà en cours. Veuillez attendre qu'elle soit traitée avant d'en envoyer une nouvelle."
        // Like the subscription blocks, this return happens before loading is turned on, so
        // isSendingAlert is never set.
        onError(message)
        return
    }
    
    // ═══════════════════════════════════════════════════════════════
    // Attendre une position GPS fraîche
    // ═══════════════════════════════════════════════════════════════
    
    onLoadingChanged(true)
    
    // 🔥 FORCER la réinitialisation pour démarrer un nouvelle capture GPS
    if (locationService.isAuthorized.value) {
        // Asks the service for a new fix only when it reports authorization. Without
        // authorization, no request is made, but the wait below still runs.
        Log.d("AlertScreen", "🔄 FORCE NOUVELLE ACQUISITION GPS (invalidation cache)")
        locationService.requestFreshLocation()
    } else {
        Log.d("AlertScreen", "⚠️ Localisation non autorisée, envoi sans GPS")
    }
    
    // Attendre une position fraîche (max 15 secondes)
    CoroutineScope(Dispatchers.Main).launch {
        // The wait runs on a new main-dispatcher scope unrelated to this screen's effects. Both
        // wrapped callbacks clear loading before passing the result on.
        waitForFreshLocationAndSend(
            locationService = locationService,
            authService = authService,
            alertStatusService = alertStatusService,
            onSuccess = {
                onLoadingChanged(false)
                onSuccess()
            },
            onError = { error ->
                onLoadingChanged(false)
                onError(error)
            }
        )
    }
}

/**
 * Attendre une position GPS fraîche avant d'envoyer l'alerte
 */
private suspend fun waitForFreshLocationAndSend(
    locationService: LocationService,
    authService: AuthService,
    alertStatusService: AlertStatusService,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    // Polls every 500 ms for at most 15 s, which is about 30 checks. It stops early once the
    // service reports a fresh fix with an accuracy between 0 exclusive and 100 m inclusive.
    val startTime = System.currentTimeMillis()
    val timeout = 15_000L // 15 secondes max
    
    Log.d("AlertScreen", "⏳ Attente position GPS fraîche (max 15s)...")
    
    // Attendre que la position soit fraîche ET contienne un accuracy
    while (System.currentTimeMillis() - startTime < timeout) {
        if (locationService.isLocationFresh()) {
            val location = locationService.lastLocation.value
            // A fresh fix with an accuracy of 150 m, or exactly 0, keeps the loop waiting until
            // the timeout.
            if (location != null && location.accuracy > 0f && location.accuracy <= 100f) {
                val age = locationService.getLocationAge()
                Log.d("AlertScreen", "✅ Position GPS FRAÎCHE obtenue: âge=${age/1000}s, précision=${location.accuracy}m")
                break
            }
        }
        // delay suspends without blocking the main thread, so the screen stays responsive while
        // polling.
        delay(500) // Vérifier toutes les 500ms
    }
    
    // Vérifier si on a une position fraîche
    val finalAge = locationService.getLocationAge()
    // finalAge is in milliseconds and only selects a log line. The send below happens in every
    // case, including the Long.MAX_VALUE case that this code treats as meaning no position.
    when {
        finalAge < 30_000 -> {
            Log.d("AlertScreen", "✅ Position VALIDE: âge=${finalAge/1000}s")
        }
        finalAge == Long.MAX_VALUE -> {
            Log.d("AlertScreen", "⚠️ Aucune position GPS disponible")
        }
        else -> {
            Log.d("AlertScreen", "⚠️ Position GPS OBSOLÈTE: âge=${finalAge/1000}s (> 30s)")
        }
    }
    
    // Envoyer l'alerte (avec ou sans GPS fraîche)
    performAlertSend(
        locationService = locationService,
        authService = authService,
        alertStatusService = alertStatusService,
        onSuccess = onSuccess,
        onError = onError
    )
}

// Envoie l'alerte, démarre le suivi de statut et signale le succès ou l'erreur
private suspend fun performAlertSend(
    locationService: LocationService,
    authService: AuthService,
    alertStatusService: AlertStatusService,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    // Every step, from reading the location to the API call and the status setup, sits inside this
    // try. Any exception is turned into a user-facing message by the catch below.
    try {
        // Vérifier la fraîcheur et la précision de la position
        val currentLocation = locationService.lastLocation.value
        val locationIsFresh = locationService.isLocationFresh()
        // Coordinates count as usable only when the service calls the fix fresh and its accuracy
        // is at most 100 m. Unlike the wait loop, an accuracy of 0 passes this test.
        val hasRealGPS = locationIsFresh && currentLocation != null && currentLocation.accuracy <= 100f
        
        // This logs a stale fix that will not be sent. Its coordinates are still kept below as a
        // local fallback.
        if (!locationIsFresh && currentLocation != null) {
            Log.d("AlertScreen", "⚠️ Position REJETÉE car trop ancienne: âge=${locationService.getLocationAge()/1000}s (> 30s)")
        }

        // 🔍 LOG pour vérifier la position avant l'envoi
        Log.d("AlertScreen", "🔍 Vérification localisation finale:")
        Log.d("AlertScreen", "   Position disponible: ${currentLocation != null}")
        if (currentLocation != null) {
            Log.d("AlertScreen", "   Précision: ${currentLocation.accuracy}m")
            Log.d("AlertScreen", "   Age: ${(System.currentTimeMillis() - currentLocation.time) / 1000}s")
        }
        Log.d("AlertScreen", "   GPS valide ET frais: $hasRealGPS")
        
        if (hasRealGPS) {
            // hasRealGPS is true only when currentLocation is non-null, so the assertion holds on
            // this path.
            Log.d("AlertScreen", "📍 Envoi avec GPS FRAIS: lat=${currentLocation!!.latitude}, lon=${currentLocation.longitude}")
        } else {
            Log.d("AlertScreen", "📍 Envoi SANS position GPS - sera mise à jour progressivement")
        }
        
        // Log des coordonnées connues avant l'appel
        val sendLatitude = currentLocation?.latitude
        // These coordinates are captured whether or not they are fresh. The API receives them only
        // when hasRealGPS is true, but they still serve as the fallback for the local alert
        // record.
        val sendLongitude = currentLocation?.longitude
        // The log prints the known coordinates, which can differ from what is actually sent. The
        // call that follows passes null for both when the fix is unusable.
        Log.d("AlertScreen", "📡 Appel API sendAlert avec coordonnées: lat=$sendLatitude, lon=$sendLongitude")
        
        // Appel API : coordonnées envoyées uniquement si le GPS est valide et frais
        val response = authService.sendAlert(
            latitude = if (hasRealGPS) currentLocation?.latitude else null,
            longitude = if (hasRealGPS) currentLocation?.longitude else null
        )
        
        // Traiter la réponse et démarrer le monitoring de statut
        Log.d("AlertScreen", "📬 Réponse reçue: $response")
        
        // A response without a "data" map skips monitoring entirely but still reaches onSuccess.
        val data = response["data"] as? Map<*, *>
        // Without a data map, no local send time, alert record or monitoring is set up, yet the
        // success callback still fires.
        if (data != null) {
            // Marquer le moment d'envoi avant le reste du traitement
            alertStatusService.setLocalSentTime()

            // Récupérer l'identifiant de l'alerte depuis les champs possibles
            val alertId = data["alert_id"]?.toString() 
                ?: data["id"]?.toString()
                ?: data["alert"]?.toString()
                ?: System.currentTimeMillis().toString()
            
            // The identifier is taken from the first present field among alert_id, id and alert.
            // If none is present, the current time in milliseconds, as a string, is used.
            Log.d("AlertScreen", "🆔 Alert ID récupéré: '$alertId' depuis data: $data")
            // A missing status defaults to "lancé", which is one of the values treated as in
            // progress by sendAlert and getStatusIcon.
            val status = data["status"]?.toString() ?: "lancé"
            // Coordinates count only when the response provides them as a map.
            val coordinates = data["coordinates"] as? Map<*, *>
            
            // Coordonnées du serveur, sinon celles de la dernière position connue
            val latitude = coordinates?.get("latitude")?.toString()?.toDoubleOrNull() 
                ?: sendLatitude
            // Converting through toString() means both numeric and string values parse, for
            // example 5.35 and "5.35". Anything unparsable falls back to the captured location,
            // and 0.0 is used if that is null as well.
            val longitude = coordinates?.get("longitude")?.toString()?.toDoubleOrNull()
                ?: sendLongitude

            // Créer un AlertStatus initial
            val initialAlertStatus = AlertStatus(
                id = alertId,
                status = status,
                dateCreation = Date(),
                localSentTime = Date(),
                localStatusChangeTime = null,
                latitude = latitude ?: 0.0,
                longitude = longitude ?: 0.0,
                statusInfo = alertStatusService.getStatusInfo(status),
                duration = AlertStatus.Duration(0, 0.0, "à l'instant")
            )

            // The local record is set before monitoring starts, so monitoring begins from an alert
            // the service already holds.
            alertStatusService.setCurrentAlert(initialAlertStatus)
            alertStatusService.startStatusMonitoring()
            
            // 🎯 MISE À JOUR DE LOCALISATION:
            // - Si GPS frais avec coordonnées non nulles, ou pas d'identifiant -> pas de mise à jour progressive
            // - Sinon -> démarrer la mise à jour progressive
            val needsProgressiveUpdate = !(hasRealGPS && 
                (latitude != 0.0 || longitude != 0.0)) && alertId.isNotEmpty()
            
            // For example, hasRealGPS true with latitude 5.3 gives false, so no progressive update
            // runs. hasRealGPS false gives true whenever the identifier is non-empty, which the
            // fallback identifier always is.
            Log.d("AlertScreen", "📍 Besoin de mise à jour GPS: $needsProgressiveUpdate (hasGPS=$hasRealGPS, lat=$latitude, lon=$longitude, alertId='$alertId')")
            
            if (needsProgressiveUpdate) {
                Log.d("AlertScreen", "🔄 Démarrage de la mise à jour progressive de la position pour alerte $alertId")
                // Passes the location service along so the alert's position can be updated after
                // the send.
                alertStatusService.startLocationUpdateForAlert(alertId, locationService)
            } else {
                Log.d("AlertScreen", "✅ Position GPS valide, pas besoin de mise à jour progressive")
            }
        }

        // Succès : afficher la notification
        Log.d("AlertScreen", "🎉 SUCCÈS ALERTE - Affichage de la notification")
        // Reached whether or not the response contained data. The wrapper from sendAlert clears
        // loading before the sent notification is shown.
        onSuccess()
        
    } catch (e: Exception) {
        // A null exception message becomes "Erreur inconnue", which matches none of the keyword
        // checks and falls through to the generic message.
        val errorMessage = e.message ?: "Erreur inconnue"
        Log.e("AlertScreen", "❌ ERREUR DÉTECTÉE: $errorMessage", e)
        Log.e("AlertScreen", "   Type d'exception: ${e.javaClass.simpleName}")
        Log.e("AlertScreen", "   Stack trace: ", e)
        
        // Choisir le message affiché selon le contenu de l'erreur
        val displayMessage = when {
            // ✅ Erreur d'abonnement explicite
            errorMessage.contains("Votre abonnement") -> {
                "🔒 Restriction d'abonnement\n\n" + errorMessage + "\n\nContactez le support pour plus d'informations."
            }
            // ✅ Abonnement expiré
            errorMessage.contains("abonnement") && errorMessage.contains("expiré") -> {
                "⏰ Abonnement expiré\n\n" + errorMessage + "\n\nRenouvelez votre abonnement pour continuer à utiliser JaldaDor."
            }
            // ✅ Compte inactif
            errorMessage.contains("compte") && errorMessage.contains("inactif") -> {
                "❌ Compte inactif\n\n" + errorMessage + "\n\nVeuillez contacter le support pour réactiver votre compte."
            }
            // ✅ Zone géographique non couverte
            errorMessage.contains("Côte d'Ivoire") -> {
                "🌍 Zone géographique non couverte\n\n" + errorMessage + "\n\nUpgradez vers un abonnement Premium pour une couverture internationale."
            }
            // ✅ Limitation d'abonnement (ex: "Votre abonnement Standard ne permet que...")
            errorMessage.contains("Standard") && errorMessage.contains("permet") -> {
                "📦 Limitation d'abonnement\n\n" + errorMessage + "\n\nUpgradez votre abonnement pour accéder à cette fonctionnalité."
            }
            // Erreurs réseau (Vérifier AVANT les codes HTTP)
            else -> when {
                // All matching is case-sensitive substring search, and the first match wins.
                // "Network error" with a capital N does not match here, and "500" also matches
                // inside a longer number such as "1500".
                errorMessage.contains("network") || errorMessage.contains("internet") -> {
                    "🌐 Erreur de connexion\n\nVérifiez votre connexion internet et réessayez.\n\nDétails: " + errorMessage
                }
                // Erreurs d'authentification
                errorMessage.contains("401") || errorMessage.contains("403") -> {
                    "🔑 Session expirée\n\nVeuillez vous reconnecter à votre compte.\n\nDétails: " + errorMessage
                }
                // Erreurs de validation ou abonnement invalide
                errorMessage.contains("400") -> {
                    "⚠️ Demande invalide\n\n" + errorMessage + "\n\nVérifiez vos informations et réessayez.\n\nSi le problème persiste, votre abonnement n'est peut-être pas actif."
                }
                // Erreurs serveur
                errorMessage.contains("500") -> {
                    "🔧 Erreur serveur\n\nNos serveurs rencontrent un problème temporaire.\n\nVeuillez réessayer dans quelques instants."
                }
                else -> {
                    // Erreur générique
                    "❌ Erreur lors de l'envoi\n\n" + errorMessage + "\n\nSi le problème persiste, contactez le support."
                }
            }
        }
        
        // The chosen text goes to the wrapped error callback, which clears loading and opens the
        // error dialog with this message.
        onError(displayMessage)
    }
}

/**
 * Fonction simple pour obtenir la salutation selon l'heure
 */
private fun getGreeting(): String {
    // HOUR_OF_DAY is 0 to 23 in the device's default time zone.
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    // Hours 5 to 17 give "Bonjour" and every other hour gives "Bonsoir". For example, 3 a.m. gives
    // "Bonsoir" and noon gives "Bonjour".
    return when (hour) {
        in 5..11 -> "Bonjour"
        in 12..17 -> "Bonjour"
        in 18..23 -> "Bonsoir"
        else -> "Bonsoir"
    }
}
