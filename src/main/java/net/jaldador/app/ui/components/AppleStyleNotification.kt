/*
 * Shows alert status notifications as a bottom card inside a full-screen dialog that slides,
 * scales and fades in, with a close button and an optional tap action. AppleStyleNotification owns
 * the animation state: the caller's presented flag and an internal animating flag together drive
 * three springs. Closing first hides the card, then calls the caller's onDismiss 400 ms later. The
 * icon, circle color, title and message come from four private helpers, which prefer the live
 * status from AlertStatusService, then the passed AlertStatus, then the caller's defaults. The
 * four wrapper composables only choose the default texts, icon and color they hand to it.
 */
package net.jaldador.app.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.jaldador.app.models.AlertStatus
import net.jaldador.app.services.AlertStatusService

/**
 * Renders nothing unless isPresented is true, and nothing here sets that flag, so the dialog
 * leaves the screen only when the caller changes it, typically after onDismiss. On every
 * composition the content is resolved from the live service status first, then alertData, then the
 * given defaults.
 */
@Composable
fun AppleStyleNotification(
    title: String,
    message: String,
    icon: ImageVector,
    iconColor: Color = Color(0xFF10B981),
    isPresented: Boolean,
    onDismiss: () -> Unit,
    onTap: (() -> Unit)? = null,
    alertData: AlertStatus? = null,
    alertStatusService: AlertStatusService? = null
) {
    // Starts false, so the first frame with isPresented true still uses the hidden targets.
    // Flipping it to true afterwards makes the springs play the entrance, instead of the card
    // starting out already shown.
    var isAnimating by remember { mutableStateOf(false) }
    // Compteur de rafraîchissement incrémenté périodiquement
    var refreshTick by remember { mutableStateOf(0) }
    // This scope is tied to the composable, so the delayed onDismiss launched from it is cancelled
    // if the composable leaves composition before the 400 ms have passed.
    val coroutineScope = rememberCoroutineScope()
    
    // Animation du contenu selon Apple
    val contentOffset by animateDpAsState(
        targetValue = if (isAnimating && isPresented) 0.dp else 100.dp, // Glisse depuis le bas
        animationSpec = spring(
            dampingRatio = if (isAnimating && isPresented) 0.7f else 0.8f,
            stiffness = if (isAnimating && isPresented) 400f else 1500f
        ),
        label = "offset"
    )
    
    // Follows the same shown/hidden rule as the offset and runs from 0.9 to 1.0 on entry. The
    // hiding spring is stiffer (1500 against 400) and more damped (0.8 against 0.7), so the exit
    // is quicker and bounces less than the entry.
    val contentScale by animateFloatAsState(
        targetValue = if (isAnimating && isPresented) 1.0f else 0.9f,
        animationSpec = spring(
            dampingRatio = if (isAnimating && isPresented) 0.7f else 0.8f,
            stiffness = if (isAnimating && isPresented) 400f else 1500f
        ),
        label = "scale"
    )
    
    // Opacity reaches 0 when hidden, so the card is invisible during the 400 ms wait before
    // onDismiss, even though the dialog is still composed.
    val contentOpacity by animateFloatAsState(
        targetValue = if (isAnimating && isPresented) 1.0f else 0.0f,
        animationSpec = spring(
            dampingRatio = if (isAnimating && isPresented) 0.7f else 0.8f,
            stiffness = if (isAnimating && isPresented) 400f else 1500f
        ),
        label = "opacity"
    )

    // Écouter le statut live si disponible
    val currentAlert = alertStatusService?.alertStatus?.collectAsStateWithLifecycle()
        ?: remember { mutableStateOf<AlertStatus?>(null) }
    
    // Rafraîchissement périodique des données pour les notifications de statut
    LaunchedEffect(isPresented) {
        // The effect is keyed on isPresented, so any change to it cancels this coroutine at its
        // delay and starts a fresh run with the new value.
        if (isPresented) {
            while (true) {
                // With this delay the first tick lands at 5 s and the second at 10 s. The delay is
                // also where cancellation lands when the key changes or the composable leaves
                // composition.
                delay(5000)
                // The counter only moves when both a snapshot and a service are present. The first
                // three wrappers always pass alertData as null, so their tick stays at 0.
                if (alertData != null && alertStatusService != null) {
                    // Incrémenter le compteur de rafraîchissement
                    refreshTick = refreshTick + 1
                }
                if (!isPresented) break
            }
        }
    }
    
    // Gestion de l'animation d'apparition
    LaunchedEffect(isPresented) {
        // Opening sets the flag at once, so the springs head for the shown targets.
        if (isPresented) {
            isAnimating = true
        } else {
            // When the caller clears isPresented directly, the flag stays true for 400 ms. The
            // hidden targets already apply during that time because isPresented is false. If
            // isPresented returns to true within that window, the effect restarts and this reset
            // never runs.
            delay(400) // Attendre la fin de l'animation
            isAnimating = false
        }
    }
    
    // Fonction pour fermer la notification
    val dismissNotification: () -> Unit = remember(coroutineScope, onDismiss) {
        {
            // Arrêter l'animation
            isAnimating = false
            // Fermer la notification avec délai
            coroutineScope.launch {
                // Waits the same 400 ms the exit springs are given. Because isAnimating was set to
                // false just before, the card animates out while the dialog is still composed.
                delay(400)
                onDismiss()
            }
        }
    }
    
    // The dialog is composed only while the notification is presented. Clearing isPresented
    // removes it at once, so the exit animation is seen only on the dismissNotification path.
    if (isPresented) {
        // Back press and outside clicks both go through dismissNotification, so those close paths
        // also animate out before onDismiss. usePlatformDefaultWidth = false lets the card span
        // the full screen width.
        Dialog(
            onDismissRequest = dismissNotification,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                dismissOnBackPress = true,
                dismissOnClickOutside = true
            )
        ) {
            // Overlay plein écran invisible pour capturer les clics en dehors de la notification
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(999f)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        // A transparent full-screen layer with no ripple. Taps anywhere outside
                        // the card land here and close the notification.
                        dismissNotification()
                    },
                contentAlignment = Alignment.TopStart
            ) {
            // Notification avec taille adaptative en bas de l'écran
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = 0.dp),
                verticalArrangement = Arrangement.Bottom
            ) {
                // Contenu de la popin avec animations Apple - arrondi seulement en haut
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .graphicsLayer(
                            scaleX = contentScale,
                            scaleY = contentScale,
                            alpha = contentOpacity,
                            translationY = with(LocalDensity.current) { contentOffset.toPx() }
                        )
                        .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            // Le clic sur la popin appelle onTap sans fermer la notification
                            if (onTap != null) {
                                // The card's own clickable consumes taps even when onTap is null.
                                // A tap on the card therefore never reaches the overlay and never
                                // closes the notification.
                                onTap.invoke()
                            }
                        }
                        .padding(horizontal = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // Espace en haut de la popin
                    Spacer(modifier = Modifier.height(25.dp))
                    
                    // Icône dans un cercle coloré
                    Box(
                        modifier = Modifier
                            .size(80.dp)
                            .clip(CircleShape)
                            .background(getDynamicIconColor(alertData, iconColor, currentAlert)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The icon and the circle color behind it both come from the status
                        // helpers. With a live status of "terminé", the card shows the check icon
                        // and the closed-status color, whatever defaults were passed.
                        Icon(
                            imageVector = getDynamicIcon(alertData, icon, currentAlert),
                            contentDescription = null,
                            modifier = Modifier.size(40.dp),
                            tint = Color.White
                        )
                    }
                    
                    Spacer(modifier = Modifier.height(20.dp))
                    
                    // Textes de la popin
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The live status wins here too: a live "Lancé" shows "Alerte envoyée"
                        // even if the caller passed another title.
                        Text(
                            text = getDynamicTitle(alertData, title, currentAlert),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        
                        // Uses the same lookup order as the title and falls back to the message
                        // argument when the status is missing or unmatched.
                        Text(
                            text = getDynamicMessage(alertData, message, currentAlert),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 16.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 22.sp
                        )
                    }
                    
                    Spacer(modifier = Modifier.height(20.dp))
                    
                    // Bouton de fermeture en rouge
                    Button(
                        onClick = dismissNotification,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .padding(horizontal = 20.dp),
                        shape = RoundedCornerShape(25.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFFF0000) // Rouge
                        )
                    ) {
                        // Fixed label. The button calls dismissNotification, just like back press
                        // and outside taps.
                        Text(
                            text = "Fermer",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Color.White
                        )
                    }
                    
                    Spacer(modifier = Modifier.height(30.dp))
                }
            }
            }
        }
    }
}

// Fonction utilitaire pour obtenir l'icône dynamique selon le statut
private fun getDynamicIcon(
    alertData: AlertStatus?,
    defaultIcon: ImageVector,
    currentAlert: androidx.compose.runtime.State<AlertStatus?>
): ImageVector {
    // The live service value wins over the alertData snapshot. With no service, currentAlert is a
    // remembered state that always holds null, so alertData decides.
    val alert = currentAlert.value ?: alertData
    return if (alert != null) {
        // lowercase() folds case but not accents. "Clôturé" becomes "clôturé" and matches, but
        // "Cloturé" becomes "cloturé", matches neither "cloture" nor "clôturé", and falls back to
        // defaultIcon.
        when (alert.status.lowercase()) {
            "terminé", "cloture", "clôturé" -> Icons.Default.CheckCircle
            "lancer", "lancé" -> Icons.Default.Shield
            "en cours", "en_cours" -> Icons.Default.Warning
            else -> defaultIcon
        }
    } else {
        // With no status at all, the caller's icon is kept.
        defaultIcon
    }
}

// Fonction utilitaire pour obtenir la couleur de l'icône dynamique selon le statut
private fun getDynamicIconColor(
    alertData: AlertStatus?,
    defaultColor: Color,
    currentAlert: androidx.compose.runtime.State<AlertStatus?>
): Color {
    // Uses the same precedence as getDynamicIcon: live value, then snapshot, then default.
    val alert = currentAlert.value ?: alertData
    return if (alert != null) {
        // Unlike the other three helpers, this one also maps "pris en compte". For that status
        // only the circle color changes, while the icon, title and message keep their defaults.
        when (alert.status.lowercase()) {
            "terminé", "cloture", "clôturé" -> Color(0xFF10B981)
            "lancer", "lancé" -> Color(0xFFF59E0B)
            "en cours", "en_cours", "pris en compte" -> Color(0xFF007AFF)
            else -> defaultColor
        }
    } else {
        defaultColor
    }
}

// Fonction utilitaire pour obtenir le titre dynamique selon le statut
private fun getDynamicTitle(
    alertData: AlertStatus?,
    defaultTitle: String,
    currentAlert: androidx.compose.runtime.State<AlertStatus?>
): String {
    // Same lookup order again. The titles match the defaults passed by the sent, in-progress and
    // completed wrappers.
    val alert = currentAlert.value ?: alertData
    return if (alert != null) {
        when (alert.status.lowercase()) {
            "terminé", "cloture", "clôturé" -> "Alerte clôturée"
            "lancer", "lancé" -> "Alerte envoyée"
            "en cours", "en_cours" -> "Alerte prise en compte"
            else -> defaultTitle
        }
    } else {
        defaultTitle
    }
}

// Fonction utilitaire pour obtenir le message dynamique selon le statut
private fun getDynamicMessage(
    alertData: AlertStatus?,
    defaultMessage: String,
    currentAlert: androidx.compose.runtime.State<AlertStatus?>
): String {
    val alert = currentAlert.value ?: alertData
    return if (alert != null) {
        // For "lancer"/"lancé" and the closed statuses, the text equals the matching wrapper's
        // default message. The "en cours" text differs from AlertInProgressNotification's default.
        when (alert.status.lowercase()) {
            "terminé", "cloture", "clôturé" -> "Votre alerte a été traitée et clôturée par nos équipes."
            "lancer", "lancé" -> "Votre alerte a bien été envoyée, vous serez contacté rapidement par notre équipe"
            "en cours", "en_cours" -> "Votre alerte est prise en compte. Nos équipes vous contacteront bientôt."
            else -> defaultMessage
        }
    } else {
        defaultMessage
    }
}

// Notifications spécialisées
@Composable
fun AlertSentNotification(
    isPresented: Boolean,
    onDismiss: () -> Unit,
    onTap: (() -> Unit)? = null,
    alertStatusService: AlertStatusService? = null
) {
    // Passes alertData as null, so with a service, a matching live status replaces these defaults.
    // Without a service, these values show unchanged.
    AppleStyleNotification(
        title = "Alerte envoyée",
        message = "Votre alerte a bien été envoyée, vous serez contacté rapidement par notre équipe",
        icon = Icons.Default.Shield,
        iconColor = Color(0xFF10B981),
        isPresented = isPresented,
        onDismiss = onDismiss,
        onTap = onTap,
        alertData = null,
        alertStatusService = alertStatusService
    )
}

@Composable
fun AlertInProgressNotification(
    isPresented: Boolean,
    onDismiss: () -> Unit,
    onTap: (() -> Unit)? = null,
    alertStatusService: AlertStatusService? = null
) {
    // Same pattern: once a live status matches, the helper's wording replaces this message.
    AppleStyleNotification(
        title = "Alerte prise en compte",
        message = "Une alerte est actuellement en cours. Nos équipes vous contacteront bientôt.",
        icon = Icons.Default.Warning,
        iconColor = Color(0xFFF59E0B),
        isPresented = isPresented,
        onDismiss = onDismiss,
        onTap = onTap,
        alertData = null,
        alertStatusService = alertStatusService
    )
}

@Composable
fun AlertCompletedNotification(
    isPresented: Boolean,
    onDismiss: () -> Unit,
    onTap: (() -> Unit)? = null,
    alertStatusService: AlertStatusService? = null
) {
    // The default circle color here differs from the one getDynamicIconColor uses for closed
    // statuses, so a live "terminé" status changes the circle color.
    AppleStyleNotification(
        title = "Alerte clôturée",
        message = "Votre alerte a été traitée et clôturée par nos équipes.",
        icon = Icons.Default.CheckCircle,
        iconColor = Color(0xFF3B82F6),
        isPresented = isPresented,
        onDismiss = onDismiss,
        onTap = onTap,
        alertData = null,
        alertStatusService = alertStatusService
    )
}

/**
 * Derives the defaults from the snapshot's status. Passing a non-null alertData together with a
 * service also lets the 5 s tick run.
 */
@Composable
fun AlertStatusNotification(
    isPresented: Boolean,
    onDismiss: () -> Unit,
    alertData: AlertStatus?,
    alertStatusService: AlertStatusService? = null
) {
    if (alertData != null) {
        // These icons are only defaults, because the helpers check the live status or alertData
        // first. A matched status such as "lancé" therefore shows the helper's Shield rather than
        // Send, and only a status none of the helper lists match, for example "annulé", can reach
        // AccessTime here.
        val icon = when (alertData.status.lowercase()) {
            "terminé", "cloture", "clôturé" -> Icons.Default.CheckCircle
            "lancer", "lancé" -> Icons.Default.Send
            "en cours", "en_cours" -> Icons.Default.Warning
            else -> Icons.Default.AccessTime
        }
        
        // In the same way, whenever the helpers see "en cours", their own color replaces the one
        // set here. These colors show only for statuses the helpers leave unmatched.
        val iconColor = when (alertData.status.lowercase()) {
            "terminé", "cloture", "clôturé" -> Color(0xFF10B981)
            "lancer", "lancé" -> Color(0xFFF59E0B)
            "en cours", "en_cours" -> Color(0xFFFF0000) // Rouge
            else -> Color(0xFF6B7280)
        }
        
        // This generic title and message are replaced by the helpers' texts for any matched
        // status.
        AppleStyleNotification(
            title = "Statut de votre alerte",
            message = "Informations détaillées sur votre alerte en cours",
            icon = icon,
            iconColor = iconColor,
            isPresented = isPresented,
            onDismiss = onDismiss,
            alertData = alertData,
            alertStatusService = alertStatusService
        )
    } else {
        // With no snapshot, the fixed no-alert texts are used, but a matching live service status
        // still replaces them.
        AppleStyleNotification(
            title = "Pas d'alerte en cours",
            message = "Aucune alerte active pour le moment",
            icon = Icons.Default.Info,
            iconColor = Color(0xFF6B7280),
            isPresented = isPresented,
            onDismiss = onDismiss,
            alertData = null,
            alertStatusService = alertStatusService
        )
    }
}
