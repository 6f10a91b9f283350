/*
 * Shows a fixed header above a two-tab screen, with alerts in the first tab and the account in the
 * second, and a bottom navigation bar to switch between them. The selected tab index is held in
 * remembered state and decides which screen fills the content area. Each change of that index is
 * reported to the parent and triggers a subscription check. Tapping the account tab while it is
 * already selected refreshes user data and counts quick repeated taps; ten of them open the debug
 * callback.
 */
package net.jaldador.app.ui.screens

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.jaldador.app.services.AuthService
import net.jaldador.app.services.LocationService
import net.jaldador.app.services.NetworkService
import net.jaldador.app.services.SubscriptionService
import net.jaldador.app.services.ThemeService
import net.jaldador.app.ui.components.JaldaDorHeader

/**
 * Takes the shared services and passes them to the tab screens. initialTab is read only when the
 * state is first created, so a later change to the argument does not move the selection.
 */
@Composable
fun TabBarScreen(
    authService: AuthService,
    networkService: NetworkService,
    subscriptionService: SubscriptionService,
    locationService: LocationService,
    themeService: ThemeService,
    initialTab: Int? = null,
    onTabChanged: (Int) -> Unit = {},
    onNavigateToNotifications: (Int) -> Unit = {},
    onNavigateToDebug: () -> Unit = {}
) {
    // Utiliser le tab initial s'il est fourni, sinon 0 par défaut
    var selectedTab by remember { mutableIntStateOf(initialTab ?: 0) }

    // État pour le compteur de taps sur Compte
    var tapCount by remember { mutableIntStateOf(0) }
    // Starting at 0 makes the first gap very large, so the first counted tap always goes to the
    // reset branch and sets the count to 1.
    var lastTapTime by remember { mutableLongStateOf(0L) }
    // Coroutines launched here are cancelled when this screen leaves the composition, which
    // cancels any refresh still running.
    val coroutineScope = rememberCoroutineScope()

    // Notifier le parent quand le tab change
    LaunchedEffect(selectedTab) {
        // The effect restarts whenever selectedTab changes and also runs on first composition, so
        // the parent receives the initial tab without any tap.
        onTabChanged(selectedTab)
    }

    // Couleur rouge principale (#DC2626)
    val primaryRed = Color(0xFFDC2626)

    // Couleur de fond avec transparence
    val navigationBarBackground = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f)

    // Vérifier le statut d'abonnement quand l'onglet change
    LaunchedEffect(selectedTab) {
        // This is a separate effect from the one above but has the same key. Switching to the
        // account tab also launches a check from the click handler, so that switch runs
        // checkSubscription twice.
        subscriptionService.checkSubscription()
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header en haut de l'écran
        JaldaDorHeader()

        // Contenu avec TabBar en bas
        Scaffold(
            bottomBar = {
                NavigationBar(
                    containerColor = navigationBarBackground,
                    contentColor = MaterialTheme.colorScheme.onSurface,
                    tonalElevation = 4.dp
                ) {
                    // Onglet Alertes
                    NavigationBarItem(
                        selected = selectedTab == 0,
                        onClick = { selectedTab = 0 },
                        icon = {
                            Icon(
                                imageVector = Icons.Default.Layers,
                                contentDescription = "Alertes"
                            )
                        },
                        label = { Text("Alertes") },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = primaryRed,
                            selectedTextColor = primaryRed,
                            indicatorColor = Color.Transparent,  // Pas d'indicateur
                            unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    )

                    // Onglet Mon compte
                    NavigationBarItem(
                        selected = selectedTab == 1,
                        onClick = {
                            val currentTime = System.currentTimeMillis()

                            if (selectedTab == 1) {
                                // Déjà sur Compte - gérer le comptage pour le mode debug
                                // ET rafraîchir les données utilisateur

                                // Rafraîchir les données utilisateur
                                coroutineScope.launch {
                                    // The subscription check runs only after refreshUserData
                                    // returns, in the same coroutine. Every tap launches a new
                                    // coroutine, so rapid taps can leave several refreshes running
                                    // at once.
                                    authService.refreshUserData()
                                    subscriptionService.checkSubscription()
                                }

                                // The 2000 ms window is measured between consecutive taps, not
                                // over the whole series. For example, taps at 0, 1500 and 3000 ms
                                // keep counting because each gap is 1500 ms.
                                if (currentTime - lastTapTime < 2000) {
                                    tapCount++
                                    if (tapCount >= 10) {
                                        Log.d("TabBarScreen", "🐛 Debug mode activé!")
                                        // The debug callback is called before the count is reset.
                                        // The early return then skips the lastTapTime update, so
                                        // the next tap is compared with the ninth tap's time.
                                        onNavigateToDebug()
                                        tapCount = 0
                                        return@NavigationBarItem
                                    }
                                } else {
                                    // A gap of 2000 ms or more starts a new series, and this tap
                                    // counts as its first.
                                    tapCount = 1
                                }
                                // lastTapTime is updated only for taps on the already-selected
                                // account tab. Taps on the alerts tab do not change it.
                                lastTapTime = currentTime
                                if (tapCount > 0) {
                                    Log.d("TabBarScreen", "🐛 Taps: $tapCount/10")
                                }
                            } else {
                                // Changement d'onglet normal vers Compte
                                selectedTab = 1
                                // Clears taps left from an earlier visit. lastTapTime is kept, so
                                // a tap within 2000 ms of the last counted one takes the count
                                // from 0 to 1.
                                tapCount = 0
                                // Rafraîchir les données utilisateur quand on arrive sur l'onglet Compte
                                coroutineScope.launch {
                                    authService.refreshUserData()
                                    subscriptionService.checkSubscription()
                                }
                            }
                        },
                        icon = {
                            Icon(
                                imageVector = Icons.Default.AccountCircle,
                                contentDescription = "Mon compte"
                            )
                        },
                        label = { Text("Mon compte") },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = primaryRed,
                            selectedTextColor = primaryRed,
                            indicatorColor = Color.Transparent,
                            unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    )
                }
            }
        ) { innerPadding ->
            // Contenu de l'écran sélectionné
            Box(modifier = Modifier.padding(innerPadding)) {
                // Any index other than 0 or 1, for example an initialTab of 2, renders nothing in
                // the content box, while the bar shows neither tab as selected.
                when (selectedTab) {
                    0 -> AlertScreen(authService, networkService, subscriptionService, locationService)
                    // selectedTab is read when the callback runs. This branch is shown only while
                    // it equals 1, so the parent receives 1.
                    1 -> AccountScreen(
                        authService = authService,
                        subscriptionService = subscriptionService,
                        themeService = themeService,
                        onNavigateToNotifications = { onNavigateToNotifications(selectedTab) }
                    )
                }
            }
        }
    }
}
