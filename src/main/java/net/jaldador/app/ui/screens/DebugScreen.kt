/*
 * Builds a diagnostic screen that gathers live state from the auth, subscription, location,
 * network and notification services and shows it in collapsible cards, with buttons that trigger
 * test actions. DebugScreen collects each service flow as lifecycle-aware Compose state and keeps
 * its own state for the scheduled-notification snapshots and for which sections and notification
 * cards are open. It loads the helper snapshots once, on first composition, through refreshData.
 * Each card is a DebugSection whose body is composed only while its id is in expandedSections, and
 * most rows are DebugInfoRow label/value pairs coloured by getStatusColor, getLocationStatusColor
 * or the local success, warning and error colours. The copy button turns the same data, with email
 * and token shortened the same way, into text through NotificationDebugHelper and puts it on the
 * system clipboard.
 */
package net.jaldador.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import net.jaldador.app.models.getNextDailySafetyTip
import net.jaldador.app.services.AuthService
import net.jaldador.app.services.LocationService
import net.jaldador.app.services.NetworkService
import net.jaldador.app.services.NotificationDebugHelper
import net.jaldador.app.services.NotificationManagerService
import net.jaldador.app.services.SubscriptionService

/**
 * Écran de debug et diagnostic de l'application
 * Affiche toutes les informations techniques utiles pour le dépannage
 */
@Composable
fun DebugScreen(
    authService: AuthService,
    subscriptionService: SubscriptionService,
    locationService: LocationService,
    networkService: NetworkService,
    notificationManager: NotificationManagerService,
    onBack: () -> Unit
) {
    // The context is used for the clipboard, the Toast, SharedPreferences, the notification
    // builder and every NotificationDebugHelper call.
    val context = LocalContext.current
    // This scope is tied to DebugScreen, so coroutines started by refreshData or the subscription
    // button are cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    // Each flow is collected only while the lifecycle is at least STARTED. Reading .value during
    // composition recomposes the reader on change. Reading it in a click handler, as
    // copyToClipboard does, just takes the value at that moment.
    val currentUser = authService.currentUser.collectAsStateWithLifecycle()
    val subscriptionStatus = subscriptionService.subscriptionStatus.collectAsStateWithLifecycle()
    val locationStatus = locationService.locationStatus.collectAsStateWithLifecycle()
    val lastLocation = locationService.lastLocation.collectAsStateWithLifecycle()
    // The collected value drives both network rows and the clipboard copy.
    val isConnected = networkService.isConnected.collectAsStateWithLifecycle()
    val notificationsEnabled = notificationManager.notificationsEnabled.collectAsStateWithLifecycle()

    // États pour les données de debug
    var scheduledNotifications by remember { mutableStateOf(listOf<NotificationDebugHelper.ScheduledNotificationInfo>()) }
    // Null until refreshData first assigns it. While null, the safety tip section shows its
    // no-data text instead of rows.
    var dailySafetyTipInfo by remember { mutableStateOf<NotificationDebugHelper.DailySafetyTipInfo?>(null) }
    var isRefreshing by remember { mutableStateOf(false) }
    // Holds the ids of the open sections. It starts empty, so every section opens collapsed. The
    // set is replaced by a new one on each change, and that reassignment is what triggers
    // recomposition.
    val expandedSections = remember { mutableStateOf(emptySet<String>()) }
    // Keyed by notification.id, so cards that share an id open and close together.
    val expandedNotifications = remember { mutableStateOf(emptySet<String>()) }

    // These three colours are shared by rows, texts and cards. getStatusColor repeats the success
    // and error values, and getLocationStatusColor uses all three.
    val successColor = Color(0xFF10B981)
    val warningColor = Color(0xFFF59E0B)
    val errorColor = Color(0xFFEF4444)

    // Swaps in a new set with the id removed if present, or added if absent. For example, {"user"}
    // toggled with "user" gives {}, and toggled with "network" gives {"user", "network"}.
    fun toggleSection(sectionId: String) {
        expandedSections.value = if (expandedSections.value.contains(sectionId)) {
            expandedSections.value - sectionId
        } else {
            expandedSections.value + sectionId
        }
    }

    // Reads both helper snapshots synchronously, then launches the subscription check and returns
    // without waiting. The lists read here therefore show the state from before that check. The
    // 'Vérifier abonnement' button reads them again after the check instead.
    fun refreshData() {
        isRefreshing = true
        try {
            scheduledNotifications = NotificationDebugHelper.getScheduledNotifications(context)
            dailySafetyTipInfo = NotificationDebugHelper.getScheduledDailySafetyTips(context)
            coroutineScope.launch {
                subscriptionService.checkSubscription()
            }
        } finally {
            isRefreshing = false
        }
    }

    // The Unit key makes this run once when DebugScreen enters composition, not on recompositions.
    // Leaving the screen and coming back runs it again.
    LaunchedEffect(Unit) {
        refreshData()
    }

    // Reads every state at click time and builds five label-to-value maps whose keys become the
    // labels of the copied text. mapOf keeps insertion order, so the fields reach the helper in
    // the order written here.
    fun copyToClipboard() {
        // Email keeps its first 5 characters, then "****@", then everything after the first "@". A
        // local part of 8 characters loses its last 3. With no "@", substringAfter returns the
        // whole string, so it appears again after the mask. The token keeps its first 20
        // characters plus "****", so a shorter token is shown whole.
        val userInfo = mapOf(
            "ID" to (currentUser.value?.id?.toString() ?: "N/A"),
            "Nom" to (currentUser.value?.nom ?: "N/A"),
            "Prénom" to (currentUser.value?.prenom ?: "N/A"),
            "Email" to (currentUser.value?.email?.let { "${it.take(5)}****@${it.substringAfter("@")}" } ?: "N/A"),
            "Identifiant" to (currentUser.value?.identifiant ?: "N/A"),
            "Token" to (authService.getCurrentToken()?.let { "${it.take(20)}****" } ?: "N/A")
        )

        // Every field goes through safe calls, so a status not yet loaded yields "N/A". The "==
        // true" comparisons treat a null status as false and show ❌.
        val subscriptionInfo = mapOf(
            "Type" to (subscriptionStatus.value?.subscription?.type ?: "N/A"),
            "Valide" to (if (subscriptionStatus.value?.subscription?.valid == true) "✅" else "❌"),
            "Statut" to (subscriptionStatus.value?.subscription?.status ?: "N/A"),
            "Expiration" to (subscriptionStatus.value?.subscription?.expirationDate ?: "N/A"),
            "Jours restants" to (subscriptionStatus.value?.subscription?.daysRemaining?.toString() ?: "N/A"),
            "Peut envoyer alertes" to (if (subscriptionStatus.value?.permissions?.canSendAlerts == true) "✅" else "❌"),
            "Message utilisateur" to (subscriptionStatus.value?.userMessage ?: "N/A")
        )

        // Age is whole seconds by integer division: 4,500 ms gives "4s". Permission is queried
        // from locationService on each copy, not taken from collected state.
        val locationInfo = mapOf(
            "Statut" to locationStatus.value.description,
            "Dernière position" to (lastLocation.value?.let { "${it.latitude}, ${it.longitude}" } ?: "N/A"),
            "Précision" to (lastLocation.value?.let { "${it.accuracy}m" } ?: "N/A"),
            "Âge" to (lastLocation.value?.let { "${(System.currentTimeMillis() - it.time) / 1000}s" } ?: "N/A"),
            "Permissions" to (if (locationService.hasLocationPermission()) "✅" else "❌")
        )

        // Only the connected flag comes from the service. "Type" is fixed text.
        val networkInfo = mapOf(
            "Connecté" to (if (isConnected.value) "✅" else "❌"),
            "Type" to "Mobile/WiFi",
            "État" to (if (isConnected.value) "Actif" else "Inactif")
        )

        // System info is fetched again at click time rather than reused from the system section.
        val systemInfo = NotificationDebugHelper.getSystemInfo()

        // Scheduled notifications come from the snapshot state, so the copy shows what was last
        // loaded, not a fresh read.
        val debugText = NotificationDebugHelper.formatInfoForClipboard(
            userInfo,
            subscriptionInfo,
            locationInfo,
            networkInfo,
            systemInfo,
            scheduledNotifications
        )

        // The clipboard service is looked up from the context on every copy.
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "JaldaDor Debug Info" is the clip label, not part of the pasted text.
        val clip = ClipData.newPlainText("JaldaDor Debug Info", debugText)
        // Setting the primary clip replaces whatever the clipboard held before.
        clipboardManager.setPrimaryClip(clip)

        Toast.makeText(context, "Informations copiées dans le presse-papiers", Toast.LENGTH_SHORT).show()
    }

    // The header sits outside the scrolling column, so it stays fixed while the sections scroll
    // beneath it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // Header
        Surface(
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 4.dp
        ) {
            // SpaceBetween pushes back-and-title to the start and the refresh and copy actions to
            // the end.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Navigation is left to the caller. The screen only invokes onBack.
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Retour"
                        )
                    }
                    Text(
                        text = "🐛 Debug JaldaDor",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Row(
                    verticalAlignment = Alignment.Top
                ) {
                    // Runs the same refreshData as the 'Actualiser infos' button. The icon is an
                    // emoji drawn as text in the warning colour.
                    IconButton(onClick = { refreshData() }) {
                        Text(
                            text = "🔄",
                            style = androidx.compose.ui.text.TextStyle(
                                color = warningColor
                            ).copy(
                                fontSize = 18.sp
                            )
                        )
                    }
                    // Copies everything, including sections that are collapsed, because
                    // copyToClipboard reads state directly and not from the composed rows.
                    IconButton(onClick = { copyToClipboard() }) {
                        Icon(
                            imageVector = Icons.Filled.ContentCopy,
                            contentDescription = "Copier"
                        )
                    }
                }
            }
        }

        // Content
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Section utilisateur
            DebugSection(
                title = "👤 Utilisateur",
                isExpanded = expandedSections.value.contains("user"),
                onToggle = { toggleSection("user") }
            ) {
                // With no user, the error text is shown in place of every row. also, not let, so a
                // user without a local subscription (the last row's null) is not taken for none.
                currentUser.value?.also { user ->
                    DebugInfoRow("ID", user.id.toString())
                    DebugInfoRow("Nom", user.nom)
                    DebugInfoRow("Prénom", user.prenom)
                    // Same email masking as in copyToClipboard, so the screen and the copied text
                    // match.
                    DebugInfoRow("Email", "${user.email.take(5)}****@${user.email.substringAfter("@")}")
                    DebugInfoRow("Identifiant", user.identifiant)
                    // The token is read from authService on each recomposition of this section,
                    // not from the collected user.
                    DebugInfoRow("Token", authService.getCurrentToken()?.let { "${it.take(20)}****" } ?: "N/A")
                    // This row is added only when the user carries a local subscription.
                    user.abonnement?.let { sub ->
                        DebugInfoRow("Abonnement local", "${sub.type} - ${sub.statut}")
                    }
                } ?: Text("Aucun utilisateur connecté", color = errorColor)
            }

            // Section abonnement
            DebugSection(
                title = "💳 Abonnement",
                isExpanded = expandedSections.value.contains("subscription"),
                onToggle = { toggleSection("subscription") }
            ) {
                // The subscription status is nullable until the first load. Its absence, and only
                // its absence (also, not let: no restriction ends the block with null), shows the
                // warning text instead of the rows.
                subscriptionStatus.value?.also { status ->
                    DebugInfoRow("Type", status.subscription.type, getStatusColor(status.subscription.valid))
                    DebugInfoRow("Valide", if (status.subscription.valid) "✅" else "❌")
                    DebugInfoRow("Statut", status.subscription.status)
                    // Expiration and days remaining are nullable and fall back to "N/A". The other
                    // fields are used as they are.
                    DebugInfoRow("Expiration", status.subscription.expirationDate ?: "N/A")
                    DebugInfoRow("Jours restants", status.subscription.daysRemaining?.toString() ?: "N/A")
                    DebugInfoRow("Peut envoyer alertes", if (status.permissions.canSendAlerts) "✅" else "❌")
                    DebugInfoRow("Message utilisateur", status.userMessage)
                    // The restriction row appears only when a restriction is present, and it is
                    // drawn in the error colour.
                    status.permissions.alertRestriction?.let { restriction ->
                        DebugInfoRow("Restriction", restriction, errorColor)
                    }
                } ?: Text("Abonnement non chargé", color = warningColor)
            }

            // Section localisation
            DebugSection(
                title = "📍 Localisation",
                isExpanded = expandedSections.value.contains("location"),
                onToggle = { toggleSection("location") }
            ) {
                // The row colour follows getLocationStatusColor. For example, DENIED shows in the
                // error colour.
                DebugInfoRow("Statut", locationStatus.value.description, getLocationStatusColor(locationStatus.value))
                // Permission is checked live on each recomposition of this section.
                DebugInfoRow("Permissions", if (locationService.hasLocationPermission()) "✅" else "❌")
                // DebugInfoRow returns Unit, so the let block is never null and the fallback text
                // appears only when there is no location.
                lastLocation.value?.let { location ->
                    DebugInfoRow("Latitude", location.latitude.toString())
                    DebugInfoRow("Longitude", location.longitude.toString())
                    DebugInfoRow("Précision", "${location.accuracy}m")
                    // Whole seconds since the fix. 59,999 ms gives 59 and the success colour,
                    // while 60,000 ms gives 60 and the warning colour. A fix time later than now
                    // gives a negative age, which also counts as under 60.
                    val ageSeconds = (System.currentTimeMillis() - location.time) / 1000
                    DebugInfoRow("Âge", "${ageSeconds}s", if (ageSeconds < 60) successColor else warningColor)
                } ?: Text("Aucune position disponible", color = warningColor)
            }

            // Section réseau
            DebugSection(
                title = "🌐 Réseau",
                isExpanded = expandedSections.value.contains("network"),
                onToggle = { toggleSection("network") }
            ) {
                // isConnected is read twice, once for the symbol and once for the colour, so both
                // always agree.
                DebugInfoRow("Connecté", if (isConnected.value) "✅" else "❌", if (isConnected.value) successColor else errorColor)
                // Fixed text: the connection type is not read from networkService.
                DebugInfoRow("Type", "Mobile/WiFi")
            }

            // Section notifications
            DebugSection(
                title = "🔔 Notifications",
                isExpanded = expandedSections.value.contains("notifications"),
                onToggle = { toggleSection("notifications") }
            ) {
                // Reflects the notificationManager flow, not the scheduled snapshot below.
                DebugInfoRow("Activées", if (notificationsEnabled.value) "✅" else "❌")
                Spacer(modifier = Modifier.height(8.dp))
                // The heading's hour is fixed text, not derived from the notification data.
                Text(
                    text = "🔔 Notifications programmées à 10h:",
                    fontWeight = FontWeight.SemiBold
                )
                // An empty snapshot shows instructions pointing to the 'Vérifier abonnement'
                // button, which is the action that reloads this list after checking.
                if (scheduledNotifications.isNotEmpty()) {
                    scheduledNotifications.forEach { notification ->
                        val statusColor = when {
                            // Inactive always means the error colour, whatever the days remaining.
                            // Otherwise 5 days gives success, 2 days warning, and 0 or -1 error.
                            !notification.isActive -> errorColor
                            notification.daysRemaining > 3 -> successColor
                            notification.daysRemaining > 0 -> warningColor
                            else -> errorColor
                        }
                        
                        // Tapping a card toggles its id in expandedNotifications. The status
                        // colour tints the fill at 10% alpha and the border at 30%.
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 3.dp)
                                .clickable {
                                    // Same add-or-remove logic as toggleSection, but applied to
                                    // the notification set.
                                    expandedNotifications.value = if (expandedNotifications.value.contains(notification.id)) {
                                        expandedNotifications.value - notification.id
                                    } else {
                                        expandedNotifications.value + notification.id
                                    }
                                },
                            colors = CardDefaults.cardColors(containerColor = statusColor.copy(alpha = 0.1f)),
                            border = BorderStroke(1.dp, statusColor.copy(alpha = 0.3f))
                        ) {
                            Column(modifier = Modifier.padding(11.dp)) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // weight(1f) gives this column the leftover width so the badge
                                    // on the right keeps its natural size. The id is cut to one
                                    // line.
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            text = "🔔 ${notification.id}",
                                            fontWeight = FontWeight.SemiBold,
                                            color = MaterialTheme.colorScheme.onSurface,
                                            style = MaterialTheme.typography.bodySmall,
                                            maxLines = 1
                                        )
                                        Spacer(modifier = Modifier.height(2.dp))
                                        Text(
                                            text = if (notification.isActive) "Programmé à 10h00" else "Non programmé",
                                            color = statusColor,
                                            style = MaterialTheme.typography.bodySmall,
                                            fontWeight = FontWeight.Medium
                                        )
                                    }
                                    Text(
                                        text = when {
                                            // The badge text separates 0 ("Dernier jour") from
                                            // negative ("Expiré"), though both share the error
                                            // colour. Exactly 3 days is not above 3, so it shows
                                            // "⚠️ 3j restants".
                                            !notification.isActive -> "❌ Non programmé"
                                            notification.daysRemaining > 3 -> "✅ ${notification.daysRemaining}j restants"
                                            notification.daysRemaining > 0 -> "⚠️ ${notification.daysRemaining}j restants"
                                            notification.daysRemaining == 0 -> "🔴 Dernier jour"
                                            else -> "🔴 Expiré"
                                        },
                                        color = statusColor,
                                        style = MaterialTheme.typography.bodySmall,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                                
                                // Details open only for cards not yet expired. An expired card
                                // still toggles its id on tap but shows nothing more.
                                if (expandedNotifications.value.contains(notification.id) && notification.daysRemaining >= 0) {
                                    Spacer(modifier = Modifier.height(8.dp))
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween
                                    ) {
                                        // The expiration date is formatted as day/month/year in
                                        // the device's default locale.
                                        Text(
                                            text = "Expiration: ${SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(notification.expirationDate)}",
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            fontSize = 10.sp
                                        )
                                        // In this pattern 'h' is quoted and the digits and "à" are
                                        // not pattern letters, so the time always reads 10h00.
                                        // Only the date part comes from scheduledDate.
                                        Text(
                                            text = "Notification: ${SimpleDateFormat("dd/MM/yyyy à 10'h'00", Locale.getDefault()).format(notification.scheduledDate)}",
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            fontSize = 10.sp
                                        )
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Shown when the snapshot holds no entries, including before refreshData has
                    // read anything.
                    Text(
                        text = "📝 Aucune notification programmée\n\nAppuyez sur 'Vérifier abonnement' pour programmer les notifications",
                        color = warningColor,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }

            // Section conseils quotidiens
            DebugSection(
                title = "💡 Conseils de Sécurité Quotidiens",
                isExpanded = expandedSections.value.contains("safety_tips"),
                onToggle = { toggleSection("safety_tips") }
            ) {
                // The block ends with a Button, which returns Unit, so the fallback text appears
                // only while info is null.
                dailySafetyTipInfo?.let { info ->
                    DebugInfoRow("Activés", if (notificationsEnabled.value) "✅" else "❌")
                    DebugInfoRow("Fréquence", info.frequency)
                    Divider()
                    // Shown one above the stored index, so a stored 0 out of 30 reads "1/30".
                    DebugInfoRow("Index actuel", "${info.currentIndex + 1}/${info.totalTips}")
                    // A false canSend is labelled as already sent today's tip.
                    DebugInfoRow("Peut envoyer", if (info.canSend) "✅" else "❌ (déjà envoyé)")
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "💡 Prochain conseil:",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = info.nextTip,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                color = MaterialTheme.colorScheme.surfaceVariant,
                                shape = RoundedCornerShape(6.dp)
                            )
                            .padding(8.dp),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
                        fontSize = 11.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // A null lastSentDate falls through the elvis to "Jamais". This works because
                    // DebugInfoRow returns Unit, making the let result non-null.
                    info.lastSentDate?.let { date ->
                        DebugInfoRow("Dernier envoi", date)
                    } ?: DebugInfoRow("Dernier envoi", "Jamais")
                    Divider()
                    Spacer(modifier = Modifier.height(8.dp))
                    // Builds and posts the tip notification directly, without the scheduler. It
                    // uses the next tip from the "notification_prefs" store and the
                    // "jaldador_notifications" channel, which must already exist for the post to
                    // appear on Android 8 and later.
                    Button(
                        onClick = {
                            // Envoyer un conseil de test
                            val prefs = context.getSharedPreferences("notification_prefs", Context.MODE_PRIVATE)
                            val testTip = prefs.getNextDailySafetyTip()
                            val notification = androidx.core.app.NotificationCompat.Builder(
                                context,
                                "jaldador_notifications"
                            )
                                .setSmallIcon(net.jaldador.app.R.drawable.ic_notification_jaldador)
                                .setContentTitle("Conseil du jour")
                                .setContentText(testTip)
                                .setStyle(androidx.core.app.NotificationCompat.BigTextStyle().bigText(testTip))
                                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_DEFAULT)
                                .setAutoCancel(true)
                                .build()
                            androidx.core.app.NotificationManagerCompat.from(context).notify(9999, notification)
                            dailySafetyTipInfo = NotificationDebugHelper.getScheduledDailySafetyTips(context)
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("📤 Envoyer conseil de test")
                    }
                } ?: Text("Aucune donnée disponible", color = warningColor, fontSize = 12.sp)
            }

            // Section système
            DebugSection(
                title = "⚙️ Système",
                isExpanded = expandedSections.value.contains("system"),
                onToggle = { toggleSection("system") }
            ) {
                // Called each time this section's content composes, which happens only while the
                // section is expanded. Rows follow the map's iteration order.
                val systemInfo = NotificationDebugHelper.getSystemInfo()
                systemInfo.forEach { (key, value) ->
                    DebugInfoRow(key, value)
                }
            }

            // Section actions
            DebugSection(
                title = "🧪 Actions de test",
                isExpanded = expandedSections.value.contains("actions"),
                onToggle = { toggleSection("actions") }
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Delegates to notificationManager. Nothing on this screen is refreshed
                    // afterwards.
                    Button(
                        onClick = { notificationManager.sendTestNotification() },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("🔔 Envoyer notification test")
                    }

                    // The check and both reloads run in one coroutine, so the reads happen only
                    // after checkSubscription has returned. That is what lets this button refill
                    // the snapshots with data scheduled by the check.
                    Button(
                        onClick = {
                            coroutineScope.launch {
                                // Vérifie l'abonnement puis recharge les notifications programmées
                                subscriptionService.checkSubscription()
                                scheduledNotifications = NotificationDebugHelper.getScheduledNotifications(context)
                                dailySafetyTipInfo = NotificationDebugHelper.getScheduledDailySafetyTips(context)
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("🔄 Vérifier abonnement")
                    }

                    // A new fix reaches this screen only through lastLocation, collected above, so
                    // the location section updates when that flow emits.
                    Button(
                        onClick = { locationService.requestSingleLocation() },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("📍 Demander position")
                    }

                    // Same action as the header's refresh icon.
                    Button(
                        onClick = { refreshData() },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("🔄 Actualiser infos")
                    }
                }
            }

            // Timestamp
            Text(
                text = "Généré le: ${SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(Date())}",
                modifier = Modifier.padding(top = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp
            )
        }
    }
}

/**
 * Section repliable pour le debug
 */
@Composable
fun DebugSection(
    title: String,
    isExpanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable () -> Unit
) {
    // DebugSection keeps no state of its own. The caller owns isExpanded and decides what onToggle
    // changes.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        )
    ) {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            // The whole header row is clickable, not just the icon.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onToggle() },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = title,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The icon and its content description both follow isExpanded.
                Icon(
                    imageVector = if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = if (isExpanded) "Réduire" else "Développer"
                )
            }

            // Content is composed only while expanded, so collapsing removes it from composition
            // and drops any state remembered inside it.
            if (isExpanded) {
                Spacer(modifier = Modifier.height(12.dp))
                content()
            }
        }
    }
}

/**
 * Ligne d'information debug
 */
@Composable
fun DebugInfoRow(
    label: String,
    value: String,
    color: androidx.compose.ui.graphics.Color = MaterialTheme.colorScheme.onSurface
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // Label and value both take weight 1f, so each gets half the width and long values wrap
        // within their half.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
        // The value is monospaced in the given colour. The onSurface default is read from the
        // theme at each call, so it follows the current color scheme.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = color,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

/**
 * Retourne la couleur selon le statut
 */
fun getStatusColor(isValid: Boolean): androidx.compose.ui.graphics.Color {
    // Returns the same values as DebugScreen's successColor and errorColor, so subscription
    // validity matches the other status colours.
    return if (isValid) Color(0xFF10B981) else Color(0xFFEF4444)
}

/**
 * Retourne la couleur selon le statut de localisation
 */
fun getLocationStatusColor(status: net.jaldador.app.services.LocationStatus): androidx.compose.ui.graphics.Color {
    // This when has no else branch, so adding a LocationStatus constant stops compilation until it
    // is mapped here. Available and authorized states share the success value, loading, searching
    // and undetermined share the warning value, and denied and failed share the error value.
    return when (status) {
        net.jaldador.app.services.LocationStatus.AVAILABLE -> Color(0xFF10B981)
        net.jaldador.app.services.LocationStatus.AUTHORIZED,
        net.jaldador.app.services.LocationStatus.AUTHORIZED_ALWAYS,
        net.jaldador.app.services.LocationStatus.AUTHORIZED_WHEN_IN_USE -> Color(0xFF10B981)
        // COARSE_ONLY is the only status with a colour of its own, not shared with any other
        // state.
        net.jaldador.app.services.LocationStatus.COARSE_ONLY -> Color(0xFF03A9F4)
        net.jaldador.app.services.LocationStatus.LOADING -> Color(0xFFF59E0B)
        net.jaldador.app.services.LocationStatus.SEARCHING -> Color(0xFFF59E0B)
        net.jaldador.app.services.LocationStatus.DENIED -> Color(0xFFEF4444)
        net.jaldador.app.services.LocationStatus.FAILED -> Color(0xFFEF4444)
        net.jaldador.app.services.LocationStatus.NOT_DETERMINED -> Color(0xFFF59E0B)
    }
}
