/*
 * Renders the account screen in Compose. It shows a header with the user's initial, name,
 * identifier and subscription state, then a dark-theme switch, action buttons, a version line and
 * a logout confirmation dialog. The screen collects state flows from AuthService,
 * SubscriptionService and ThemeService, so every emission recomposes it, and it asks the
 * subscription service to refresh once when the screen enters composition. Both the subscription
 * header and hotline eligibility prefer the service's subscriptionStatus and fall back to the
 * user's own abonnement object. Portal buttons go through openAuthenticatedURL, which appends the
 * current token and identifier as query parameters and opens the result in a Custom Tab.
 */
package net.jaldador.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Nightlight
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.jaldador.app.models.AppTheme
import net.jaldador.app.models.User
import net.jaldador.app.services.AuthService
import net.jaldador.app.services.SubscriptionService
import net.jaldador.app.services.ThemeService

/**
 * Entry composable for the account screen; onNavigateToNotifications defaults to a no-op, so the
 * Notifications button does nothing unless the caller supplies a handler.
 */
@Composable
fun AccountScreen(
    authService: AuthService,
    subscriptionService: SubscriptionService,
    themeService: ThemeService,
    onNavigateToNotifications: () -> Unit = {}
) {
    // Captured during composition because the click lambdas below run outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    // Scope is tied to this composable, so a logout coroutine launched from the dialog is
    // cancelled if the screen leaves composition before it finishes.
    val coroutineScope = rememberCoroutineScope()
    // Flows are collected only while the lifecycle is at least STARTED; each new value recomposes
    // the parts of the screen that read it.
    val currentUser by authService.currentUser.collectAsStateWithLifecycle()
    val subscriptionStatus by subscriptionService.subscriptionStatus.collectAsStateWithLifecycle()
    val currentTheme by themeService.currentTheme.collectAsStateWithLifecycle()
    // Kept with remember rather than rememberSaveable, so an open dialog is closed again after a
    // configuration change.
    var showLogoutDialog by remember { mutableStateOf(false) }
    
    // Recomputed on every recomposition, which also repeats the debug logging inside
    // isEligibleForHotline.
    val isHotlineVisible = isEligibleForHotline(subscriptionStatus, currentUser)
    
    
    val backgroundColor = MaterialTheme.colorScheme.background
    val textColor = MaterialTheme.colorScheme.onBackground
    val secondaryTextColor = MaterialTheme.colorScheme.onSurfaceVariant
    // Cards and buttons use the surface variant colour at half opacity so they read as a lighter
    // layer over the background.
    val cardBackgroundColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    val borderColor = MaterialTheme.colorScheme.outlineVariant
    
    // Vérifier l'abonnement au chargement
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once per entry into composition and not on recomposition; any
        // result the service publishes through subscriptionStatus then updates the header.
        subscriptionService.checkSubscription()
    }
    
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor)
            .verticalScroll(rememberScrollState())
            .padding(top = 4.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Header avec avatar et infos
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Avatar
            val initial = currentUser?.let { user ->
                user.prenom.firstOrNull()?.uppercase() 
                    ?: user.identifiant.firstOrNull()?.uppercase() 
                    ?: "A"
            } ?: "A"
            // The initial above is the uppercased first character of prenom, else of identifiant,
            // else "A"; for example, an empty prenom with identifiant "jdoe" gives "J", and a null
            // user gives "A".
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFFF0000)),
                contentAlignment = Alignment.Center
            ) {
                // White bold text is centred in the 48 dp circle clipped above.
                Text(
                    text = initial,
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            
            // Informations utilisateur
            Column(
                verticalArrangement = Arrangement.spacedBy(1.dp)
            ) {
                // Copying the delegated state into a local val lets the compiler smart-cast it to
                // non-null in the else branch, which a delegated property does not allow.
                val user = currentUser
                // With no signed-in user, fixed placeholder texts are shown and no subscription
                // data is read.
                if (user == null) {
                    Text(
                        text = "Mon compte",
                        color = textColor,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = "Identifiant: —",
                        color = secondaryTextColor,
                        fontSize = 12.sp
                    )
                    Text(
                        text = "Abonnement: Aucun abonnement",
                        color = Color(0xFFFF0000),
                        fontSize = 12.sp
                    )
                } else {
                    // Nom
                    if (user.prenom.isEmpty() && user.nom.isEmpty()) {
                        // When both name parts are empty, the identifier stands in as the display
                        // name.
                        Text(
                            text = user.identifiant,
                            color = textColor,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    } else {
                        // trim removes the joining space when one part is empty, e.g. prenom "Ana"
                        // and nom "" give "Ana " and then "Ana".
                        Text(
                            text = "${user.prenom} ${user.nom}".trim(),
                            color = textColor,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    
                    // Identifiant
                    Text(
                        text = "Identifiant: ${user.identifiant}",
                        color = secondaryTextColor,
                        fontSize = 11.sp
                    )
                    
                    // Abonnement
                    val subscription = subscriptionStatus?.subscription
                    // The user's embedded subscription is only consulted when the service has
                    // returned no subscription.
                    val abonnement = user.abonnement
                    
                    // The three branches give priority to the service result, then the user
                    // object, then a fixed "no subscription" line.
                    if (subscription != null) {
                        val displayType = if (subscription.valid) {
                            // Only the first character is title-cased, so "premium" becomes
                            // "Premium" and the rest of the type string is shown as received.
                            subscription.type.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
                        } else {
                            "Aucun abonnement"
                        }
                        // Green marks a valid subscription and red anything else, including an
                        // expired one that still carries a type.
                        val statusColor = if (subscription.valid) Color(0xFF10B981) else Color(0xFFFF0000)
                        
                        Text(
                            text = "Abonnement: $displayType",
                            color = statusColor,
                            fontSize = 11.sp
                        )
                        
                        // ✅ Afficher les jours restants ou le statut
                        subscription.daysRemaining?.let { daysRemaining ->
                            if (subscription.valid) {
                                // Seven days or fewer is shown in amber; e.g. 7 gives amber, 8
                                // gives the secondary colour. The line is skipped when
                                // daysRemaining is null or the subscription is not valid.
                                val daysColor = if (daysRemaining <= 7) Color(0xFFF59E0B) else secondaryTextColor
                                Text(
                                    text = "$daysRemaining jour(s) restant(s)",
                                    color = daysColor,
                                    fontSize = 9.sp
                                )
                            }
                        }
                        
                        // ✅ Si pas d'abonnement valide, afficher le statut
                        if (!subscription.valid) {
                            // The raw status value from the service is shown unchanged under an
                            // invalid subscription.
                            Text(
                                text = "Statut: ${subscription.status}",
                                color = Color(0xFFFF0000),
                                fontSize = 9.sp
                            )
                        }
                    } else if (abonnement != null) {
                        // Fallback sur l'objet abonnement de l'utilisateur
                        val displayType = if (abonnement.valide) {
                            // Same capitalisation as the service branch, but this fallback shows
                            // no remaining days and no status line.
                            abonnement.type.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
                        } else {
                            "Aucun abonnement"
                        }
                        // Uses the same green/red rule as the service branch, driven by the user
                        // object's valide flag.
                        val statusColor = if (abonnement.valide) Color(0xFF10B981) else Color(0xFFFF0000)
                        
                        Text(
                            text = "Abonnement: $displayType",
                            color = statusColor,
                            fontSize = 11.sp
                        )
                    } else {
                        // Reached when the user is signed in but neither source has a subscription
                        // object.
                        Text(
                            text = "Abonnement: Aucun abonnement",
                            color = Color(0xFFFF0000),
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
        
        // Toggle de thème
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = 20.dp)
                .background(cardBackgroundColor, RoundedCornerShape(12.dp))
                .border(1.2.dp, borderColor, RoundedCornerShape(12.dp))
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Decorative icon, so contentDescription is null and accessibility services rely on
            // the following label.
            Icon(
                imageVector = Icons.Default.Nightlight,
                contentDescription = null,
                tint = textColor
            )
            Text(
                text = "Thème sombre",
                color = textColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The weighted spacer takes the leftover width and pushes the switch to the end of the
            // row.
            Spacer(modifier = Modifier.weight(1f))
            
            // Any theme value other than DARK shows the switch off; toggling always writes DARK or
            // LIGHT.
            val isDark = currentTheme == AppTheme.DARK
            // The checked state comes only from currentTheme, so the switch moves only after
            // themeService publishes the new theme.
            Switch(
                checked = isDark,
                onCheckedChange = { isChecked ->
                    themeService.setTheme(if (isChecked) AppTheme.DARK else AppTheme.LIGHT)
                },
                modifier = Modifier.height(24.dp),
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = Color(0xFFFF0000),
                    uncheckedThumbColor = Color.White,
                    uncheckedTrackColor = Color.Gray
                )
            )
        }
        
        // Boutons d'action
        AccountButton(
            icon = Icons.Default.CreditCard,
            title = "Gérer mon abonnement",
            onClick = { 
                openAuthenticatedURL(context, "https://portal.example/m2/abonnement/", authService)
            },
            backgroundColor = cardBackgroundColor,
            borderColor = borderColor,
            textColor = textColor,
            isDestructive = false
        )
        
        // Opens the portal account page with the same token and identifier parameters as the
        // subscription button.
        AccountButton(
            icon = Icons.Default.PersonAdd,
            title = "Gérer mon compte",
            onClick = { 
                openAuthenticatedURL(context, "https://portal.example/m2/account/", authService)
            },
            backgroundColor = cardBackgroundColor,
            borderColor = borderColor,
            textColor = textColor,
            isDestructive = false
        )
        
        // Delegates to the caller instead of opening a URL.
        AccountButton(
            icon = Icons.Default.Notifications,
            title = "Notifications",
            onClick = { onNavigateToNotifications() },
            backgroundColor = cardBackgroundColor,
            borderColor = borderColor,
            textColor = textColor,
            isDestructive = false
        )
        
        // Bouton hotline (conditionnel)
        if (isHotlineVisible) {
            // Rendered only when isEligibleForHotline returned true during this composition.
            AccountButton(
                icon = Icons.Default.Phone,
                title = "HOTLINE",
                onClick = { 
                    try {
                        // ACTION_VIEW with an https URI lets the system choose the app or browser
                        // that handles the link.
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            data = Uri.parse("https://whatsapp.com/channel/CHANNEL_ID_PLACEHOLDER")
                        }
                        // Starting from the composable's context; an ActivityNotFoundException or
                        // any other failure falls into the catch below.
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        Log.e("AccountScreen", "❌ Erreur ouverture WhatsApp: ${e.message}")
                        // Unlike the portal buttons, a failure here is also shown to the user as a
                        // short toast.
                        android.widget.Toast.makeText(context, "Impossible d'ouvrir WhatsApp", android.widget.Toast.LENGTH_SHORT).show()
                    }
                },
                backgroundColor = cardBackgroundColor,
                borderColor = borderColor,
                textColor = textColor,
                isDestructive = false
            )
        }
        
        // The help centre also receives the token and identifier when a user and token are
        // available.
        AccountButton(
            icon = Icons.Default.HelpOutline,
            title = "Centre d'aide",
            onClick = { 
                openAuthenticatedURL(context, "https://portal.example/m2/help/", authService)
            },
            backgroundColor = cardBackgroundColor,
            borderColor = borderColor,
            textColor = textColor,
            isDestructive = false
        )
        
        // The red logout button only opens the confirmation dialog; logout happens in the dialog's
        // confirm action.
        AccountButton(
            icon = Icons.Default.ExitToApp,
            title = "Déconnexion",
            onClick = { showLogoutDialog = true },
            backgroundColor = Color(0xFFFF0000),
            borderColor = Color(0xFFFF0000).copy(alpha = 0.3f),
            textColor = Color.White,
            isDestructive = true
        )
        
        // Version
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 24.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Version text is a fixed string and is not read from the package info.
            Text(
                text = "Version 1.1 (2)",
                color = secondaryTextColor,
                fontSize = 11.sp
            )
        }
    }
    
    // Confirmation de déconnexion
    if (showLogoutDialog) {
        // Declared outside the Column, so the dialog is drawn in its own window above the
        // scrolling content.
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        coroutineScope.launch {
                            // Runs in the composable's scope, so the dialog stays visible until
                            // logout returns.
                            authService.logout()
                            // Closing the dialog after logout means a user flow that changes on
                            // logout sees the dialog still open until this line runs.
                            showLogoutDialog = false
                        }
                    }
                ) {
                    Text("Déconnexion")
                }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) {
                    // Cancelling only closes the dialog and leaves the session untouched.
                    Text("Annuler")
                }
            },
            title = { Text("Déconnexion") },
            text = { Text("Êtes-vous sûr de vouloir vous déconnecter ?") }
        )
    }
}

/**
 * Shared full-width action button; the shape, 1.2 dp border and horizontal margin match the theme
 * row above, so all cards line up.
 */
@Composable
private fun AccountButton(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    onClick: () -> Unit,
    backgroundColor: Color,
    borderColor: Color,
    textColor: Color,
    isDestructive: Boolean = false
) {
    // Only containerColor is set on the button; the icon and text take textColor directly, not the
    // button's content colour.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = backgroundColor
        ),
        border = BorderStroke(1.2.dp, borderColor),
        contentPadding = PaddingValues(0.dp)
    ) {
        // Content padding is zero on the Button, so this Row alone sets the 16 dp and 12 dp inner
        // spacing.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = textColor
            )
            Text(
                text = title,
                color = textColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The trailing weighted spacer keeps the icon and title on the left instead of letting
            // the Button centre them.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

// Fonction helper pour ouvrir les URLs authentifiées
private fun openAuthenticatedURL(context: Context, baseURL: String, authService: AuthService) {
    // Reads the flows' current values synchronously at click time rather than the values captured
    // at composition.
    val currentUser = authService.currentUser.value
    // The token is read from the service when the button is clicked.
    val token = authService.getCurrentToken()
    
    // Both a user and a token are required; if either is missing, the base URL is opened without
    // any query parameters.
    val finalURL = if (currentUser != null && token != null) {
        // Uri.encode percent-encodes reserved characters so the token and identifier cannot break
        // the query string.
        val encodedToken = Uri.encode(token)
        val encodedIdentifiant = Uri.encode(currentUser.identifiant)
        
        val separator = if (baseURL.contains("?")) "&" else "?"
        "$baseURL${separator}token=$encodedToken&identifiant=$encodedIdentifiant"
    } else {
        // Unauthenticated fallback when the user or token is missing.
        baseURL
    }
    
    // Only the base URL is written to the log, not finalURL with its query parameters.
    Log.d("AccountScreen", "🔗 URL authentifiée générée: $baseURL")
    
    try {
        // The Custom Tab toolbar uses the same red as the screen's accent colour.
        val customTabsIntent = CustomTabsIntent.Builder()
            .setToolbarColor(android.graphics.Color.parseColor("#FF0000"))
            .build()
        
        // Failures to launch are only logged; the user gets no visible feedback here.
        customTabsIntent.launchUrl(context, Uri.parse(finalURL))
    } catch (e: Exception) {
        Log.e("AccountScreen", "❌ Erreur ouverture URL: ${e.message}")
    }
}

// Fonction helper pour vérifier l'éligibilité à la hotline
private fun isEligibleForHotline(subscriptionStatus: net.jaldador.app.models.SubscriptionStatus?, currentUser: User?): Boolean {
    // Matching is case-insensitive because the subscription type is lowercased before the lookup,
    // so "Premium" or "VOYAGEUR" also qualify.
    val eligibleTypes = listOf("premium", "voyageur", "corporate")
    
    // Priorité : vérifier d'abord subscriptionStatus
    subscriptionStatus?.subscription?.let { sub ->
        if (sub.valid && sub.type.lowercase() in eligibleTypes) {
            Log.d("AccountScreen", "🎯 HOTLINE éligible via subscriptionStatus: ${sub.type}")
            // let is inline, so this return exits isEligibleForHotline directly, and the fallback
            // is never checked when the service result qualifies.
            return true
        }
    }
    
    // Fallback : vérifier l'objet abonnement de l'utilisateur
    currentUser?.abonnement?.let { abonnement ->
        if (abonnement.valide && abonnement.type.lowercase() in eligibleTypes) {
            Log.d("AccountScreen", "🎯 HOTLINE éligible via currentUser fallback: ${abonnement.type}")
            // The user object is only consulted when the service result is missing, invalid, or of
            // an ineligible type.
            return true
        }
    }
    
    // Logs both sources on every ineligible result, which happens on each recomposition of the
    // screen.
    Log.d("AccountScreen", "🚫 HOTLINE non éligible - subscriptionStatus: $subscriptionStatus, currentUser.abonnement: ${currentUser?.abonnement}")
    return false
}

@OptIn(DelicateCoroutinesApi::class)
private fun logoutAndDismissDialog(authService: AuthService, showLogoutDialog: MutableState<Boolean>) {
    GlobalScope.launch {
        authService.logout()
        showLogoutDialog.value = false
    }
}

// Appelé par AccountButtonRecomposeLambda : rejoue AccountButton avec ses arguments capturés
// (les trois Long sont les valeurs empaquetées des couleurs de fond, de bordure et de texte)
internal fun recomposeAccountItem(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    onClick: () -> Unit,
    backgroundColor: Long,
    borderColor: Long,
    textColor: Long,
    isDestructive: Boolean,
    changed: Int,
    defaults: Int,
    composer: androidx.compose.runtime.Composer,
    changedFlags: Int
): Any? {
    // Converting each Long with toULong keeps the same bits, so Color(ULong) rebuilds the packed
    // colour value unchanged.
    val item: @Composable () -> Unit = {
        AccountButton(
            icon, title, onClick,
            Color(backgroundColor.toULong()), Color(borderColor.toULong()), Color(textColor.toULong()),
            isDestructive
        )
    }
    @Suppress("UNCHECKED_CAST")
    return (item as (androidx.compose.runtime.Composer, Int) -> Unit).invoke(composer, changedFlags)
}
