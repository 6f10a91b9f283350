/*
 * Chooses the top-level view from the auth flows: a signed-in user sees the tab bar, or the debug
 * or notification settings screen when its flag is set, and everyone else sees the login screen.
 * Singleton services are fetched once and passed down to the child screens. On first composition
 * it checks the auth status and starts location services. Subscription polling then follows the
 * auth state, and on disposal the subscription, network and location work is stopped.
 */
package net.jaldador.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.jaldador.app.services.AuthService
import net.jaldador.app.services.LocationService
import net.jaldador.app.services.NetworkService
import net.jaldador.app.services.NotificationManagerService
import net.jaldador.app.services.SubscriptionService
import net.jaldador.app.services.ThemeService

/**
 * Main screen that determines which view to show based on authentication state
 */
@Composable
fun MainScreen() {
    // The context is only used to fetch the services, and the remember blocks have no keys, so a
    // later context change does not fetch them again.
    val context = LocalContext.current

    // Services
    val authService = remember { AuthService.getInstance(context) }
    val networkService = remember { NetworkService.getInstance(context) }
    val subscriptionService = remember { SubscriptionService.getInstance(context) }
    val locationService = remember { LocationService.getInstance(context) }
    val themeService = remember { ThemeService.getInstance(context) }
    val notificationManager = remember { NotificationManagerService.getInstance(context) }

    // State
    val isAuthenticated by authService.isAuthenticated.collectAsStateWithLifecycle()
    val currentUser by authService.currentUser.collectAsStateWithLifecycle()
    var showNotificationSettings by remember { mutableStateOf(false) }
    var showDebugScreen by remember { mutableStateOf(false) }
    // Remember which tab was selected before opening settings, so coming back reopens it (the
    // alerts tab at the start)
    var rememberedTab by remember { mutableIntStateOf(0) }

    // Initialize services
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when MainScreen enters composition and not on every
        // recomposition.
        authService.checkAuthenticationStatus()
        locationService.startLocationServices()
    }

    // Start/stop subscription checking based on auth state
    LaunchedEffect(isAuthenticated, currentUser) {
        // Both keys relaunch this effect. Being authenticated with a null user counts as signed
        // out here, and the when below uses the same test, so polling and the shown view stay in
        // step.
        if (isAuthenticated && currentUser != null) {
            subscriptionService.startPeriodicCheck()
        } else {
            subscriptionService.stopPeriodicCheck()
        }
    }

    // Back closes the debug screen first, then notification settings
    BackHandler(enabled = showNotificationSettings || showDebugScreen) {
        // Only the top overlay closes per press: with the debug flag set, one back press returns
        // to settings or the tab bar, not past both.
        if (showDebugScreen) {
            showDebugScreen = false
        } else {
            showNotificationSettings = false
        }
    }

    // Handle navigation based on authentication state
    when {
        isAuthenticated && currentUser != null -> {
            // Debug outranks notification settings, and either one replaces the tab bar rather
            // than drawing over it.
            if (showDebugScreen) {
                DebugScreen(
                    authService = authService,
                    subscriptionService = subscriptionService,
                    locationService = locationService,
                    networkService = networkService,
                    notificationManager = notificationManager,
                    onBack = { showDebugScreen = false }
                )
            } else if (showNotificationSettings) {
                NotificationSettingsScreen(
                    notificationManager = notificationManager,
                    onDismiss = { showNotificationSettings = false }
                )
            } else {
                // rememberedTab is updated on every tab change and again just before settings
                // opens. Opening debug relies only on onTabChanged to have kept it current.
                TabBarScreen(
                    authService = authService,
                    networkService = networkService,
                    subscriptionService = subscriptionService,
                    locationService = locationService,
                    themeService = themeService,
                    initialTab = rememberedTab,
                    onTabChanged = { tab -> rememberedTab = tab },
                    onNavigateToNotifications = { currentTab ->
                        rememberedTab = currentTab
                        showNotificationSettings = true
                    },
                    onNavigateToDebug = { showDebugScreen = true }
                )
            }
        }
        
        else -> {
            LoginScreen(
                authService = authService,
                networkService = networkService,
                onLoginSuccess = {
                    // Authentication state will change automatically via StateFlow
                }
            )
        }
    }

    // Cleanup when composable is disposed
    DisposableEffect(Unit) {
        // Because the key is Unit, this runs only when MainScreen leaves composition. The auth,
        // theme and notification services are not stopped here.
        onDispose {
            subscriptionService.cleanup()
            networkService.stopMonitoring()
            locationService.stopLocationServices()
        }
    }
}
