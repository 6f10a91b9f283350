/*
 * Turns subscription-reminder broadcasts into posted notifications. onReceive reads the message
 * type, the days remaining and any custom text from the intent, then hands them to
 * sendSubscriptionNotification. That method takes the title, text and priority either from the
 * type plus the custom text, or from getNotificationContent when there is no custom text, and then
 * builds and posts the notification. Types containing "reminder" share one notification ID and all
 * other types share another. Building the welcome content also calls NotificationManagerService to
 * record that the welcome was sent.
 */
package net.jaldador.app.services

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import net.jaldador.app.R
import net.jaldador.app.models.getNextDailySafetyTip

/**
 * Récepteur pour les notifications d'abonnement
 */
class NotificationReceiver : BroadcastReceiver() {
    
    /**
     * Intent action and extra keys that a sender must use for onReceive to pick up its extras.
     */
    companion object {
        const val ACTION_SUBSCRIPTION_REMINDER = "net.jaldador.app.SUBSCRIPTION_REMINDER"
        const val EXTRA_MESSAGE_TYPE = "message_type"
        const val EXTRA_DAYS_REMAINING = "days_remaining"
        const val EXTRA_MESSAGE = "message"
        
        // Types de messages
        const val MESSAGE_TYPE_EXPIRING_7_DAYS = "expiring_7_days"
        const val MESSAGE_TYPE_EXPIRING_3_DAYS = "expiring_3_days"
        const val MESSAGE_TYPE_EXPIRING_1_DAY = "expiring_1_day"
        const val MESSAGE_TYPE_EXPIRED = "expired"
        const val MESSAGE_TYPE_WELCOME = "welcome"
        /**
         * Both reminder types contain "reminder", which sendSubscriptionNotification uses to
         * choose NOTIFICATION_ID_REMINDER.
         */
        const val MESSAGE_TYPE_EVENING_REMINDER = "evening_reminder"
        const val MESSAGE_TYPE_WEEKLY_REMINDER = "weekly_reminder"
        
        // IDs de notification
        private const val NOTIFICATION_ID_SUBSCRIPTION = 2000
        /**
         * There are only two fixed IDs, and posting under an ID already shown replaces that
         * notification. So this receiver shows at most one subscription notification and one
         * reminder notification at a time.
         */
        private const val NOTIFICATION_ID_REMINDER = 3000
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("NotificationReceiver", "🔔 Notification reçue: ${intent.action}")
        
        // Only ACTION_SUBSCRIPTION_REMINDER is handled; any other action is logged above and then
        // ignored.
        when (intent.action) {
            ACTION_SUBSCRIPTION_REMINDER -> {
                // If the intent has no message type, nothing is posted.
                val messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE) ?: return
                // Falls back to 0 when the extra is absent.
                val daysRemaining = intent.getIntExtra(EXTRA_DAYS_REMAINING, 0)
                // Null when the extra is absent, which selects the default-content branch below.
                val customMessage = intent.getStringExtra(EXTRA_MESSAGE)
                
                Log.d("NotificationReceiver", "📅 Type: $messageType, Jours restants: $daysRemaining")
                
                sendSubscriptionNotification(context, messageType, daysRemaining, customMessage)
            }
        }
    }
    
    /**
     * Envoie une notification d'abonnement
     */
    private fun sendSubscriptionNotification(
        context: Context,
        messageType: String,
        daysRemaining: Int,
        customMessage: String? = null
    ) {
        // Destructures a Triple of title, text and priority. With custom text, only the title and
        // priority come from the type. For example, expiring_3_days with text "X" gives ("JaldaDor
        // - Expiration dans 3 jours", "X", PRIORITY_HIGH). The welcome and reminder types get the
        // generic "JaldaDor" title, and on this path the welcome is not marked as sent.
        val (title, message, priority) = if (customMessage != null) {
            // Message personnalisé
            val customTitle = when (messageType) {
                MESSAGE_TYPE_EXPIRING_7_DAYS -> "JaldaDor - Expiration dans 7 jours"
                MESSAGE_TYPE_EXPIRING_3_DAYS -> "JaldaDor - Expiration dans 3 jours"
                MESSAGE_TYPE_EXPIRING_1_DAY -> "JaldaDor - Expiration demain"
                MESSAGE_TYPE_EXPIRED -> "JaldaDor - Abonnement expiré"
                else -> "JaldaDor"
            }
            
            // Priority rises as expiry nears: DEFAULT at 7 days, HIGH at 3 days, and MAX at 1 day
            // and on expiry, matching getNotificationContent.
            val customPriority = when (messageType) {
                MESSAGE_TYPE_EXPIRING_7_DAYS -> NotificationCompat.PRIORITY_DEFAULT
                MESSAGE_TYPE_EXPIRING_3_DAYS -> NotificationCompat.PRIORITY_HIGH
                MESSAGE_TYPE_EXPIRING_1_DAY -> NotificationCompat.PRIORITY_MAX
                MESSAGE_TYPE_EXPIRED -> NotificationCompat.PRIORITY_MAX
                else -> NotificationCompat.PRIORITY_DEFAULT
            }
            
            Triple(customTitle, customMessage, customPriority)
        } else {
            // Messages par défaut
            getNotificationContent(context, messageType, daysRemaining)
        }
        
        // Log pour debug
        Log.d("NotificationReceiver", "📢 Envoi notification: $title")
        
        try {
            // Posts to the channel id "jaldador_notifications"; on Android 8+ that channel's
            // importance, not setPriority, decides how it is shown. BigTextStyle lets long text
            // expand, and setAutoCancel dismisses the notification on tap.
            val notification = NotificationCompat.Builder(context, "jaldador_notifications")
                .setSmallIcon(R.drawable.ic_notification_jaldador)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(priority)
                .setAutoCancel(true)
                .build()
            
            val notificationManager = NotificationManagerCompat.from(context)
            
            // Vérifier si les permissions sont accordées (Android 13+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13+, when notifications are disabled for the app, posting is skipped
                // and only a warning is logged.
                if (notificationManager.areNotificationsEnabled()) {
                    // For example, "evening_reminder" gets 3000 and "expiring_1_day" gets 2000.
                    val notificationId = if (messageType.contains("reminder")) NOTIFICATION_ID_REMINDER else NOTIFICATION_ID_SUBSCRIPTION
                    notificationManager.notify(notificationId, notification)
                    Log.d("NotificationReceiver", "✅ Notification envoyée avec succès")
                } else {
                    Log.w("NotificationReceiver", "⚠️ Permissions de notification non accordées")
                }
            } else {
                // Android 12 et antérieur
                val notificationId = if (messageType.contains("reminder")) NOTIFICATION_ID_REMINDER else NOTIFICATION_ID_SUBSCRIPTION
                // Below Android 13, the notification is posted without checking whether
                // notifications are enabled.
                notificationManager.notify(notificationId, notification)
                Log.d("NotificationReceiver", "✅ Notification envoyée avec succès")
            }
        } catch (e: SecurityException) {
            // A permission failure is logged apart from other errors. Neither error is rethrown,
            // so onReceive returns normally.
            Log.e("NotificationReceiver", "❌ Erreur de permissions pour notification", e)
        } catch (e: Exception) {
            Log.e("NotificationReceiver", "❌ Erreur lors de l'envoi de notification", e)
        }
    }
    
    /**
     * Récupère le contenu de la notification
     */
    private fun getNotificationContent(
        context: Context,
        messageType: String,
        daysRemaining: Int
    ): Triple<String, String, Int> {
        // Default content for each known type, with fixed text per type.
        return when (messageType) {
            MESSAGE_TYPE_EXPIRING_7_DAYS -> {
                Triple(
                    "JaldaDor - Expiration dans 7 jours",
                    "⏰ Votre abonnement prend fin dans 7 jours. Pensez à le renouveler.",
                    NotificationCompat.PRIORITY_DEFAULT
                )
            }
            MESSAGE_TYPE_EXPIRING_3_DAYS -> {
                Triple(
                    "JaldaDor - Expiration dans 3 jours",
                    "⚠️ Il ne reste que 3 jours avant la fin de votre abonnement.",
                    NotificationCompat.PRIORITY_HIGH
                )
            }
            MESSAGE_TYPE_EXPIRING_1_DAY -> {
                Triple(
                    "JaldaDor - Expiration demain",
                    "🚨 C'est le dernier jour avant la fin de votre abonnement.",
                    NotificationCompat.PRIORITY_MAX
                )
            }
            MESSAGE_TYPE_EXPIRED -> {
                Triple(
                    "JaldaDor - Abonnement expiré",
                    "🟥 Votre abonnement prend fin aujourd'hui. Réabonnez-vous maintenant.",
                    NotificationCompat.PRIORITY_MAX
                )
            }
            // Marked as sent while the content is being built, before posting, so it stays marked
            // even if the post below is skipped or fails.
            MESSAGE_TYPE_WELCOME -> {
                // Marquer que la notification de bienvenue a été envoyée
                val notificationService = NotificationManagerService.getInstance(context)
                notificationService.markWelcomeNotificationSent()
                
                Triple(
                    "Bienvenue sur JaldaDor ! 🎉",
                    "🎉 Bienvenue sur JaldaDor ! Votre sécurité est notre priorité.",
                    NotificationCompat.PRIORITY_DEFAULT
                )
            }
            "daily_safety_tip" -> {
                // Matched by the literal "daily_safety_tip" rather than a companion constant. The
                // tip text comes from getNextDailySafetyTip on the "notification_prefs" store and
                // is shown at PRIORITY_LOW.
                val prefs = context.getSharedPreferences("notification_prefs", Context.MODE_PRIVATE)
                val tip = prefs.getNextDailySafetyTip()
                Triple("Conseil du jour", tip, NotificationCompat.PRIORITY_LOW)
            }
            else -> {
                // Unknown types get a generic title and text, as do the evening and weekly
                // reminder types when no custom text is sent.
                Triple(
                    "JaldaDor",
                    "Notification JaldaDor",
                    NotificationCompat.PRIORITY_DEFAULT
                )
            }
        }
    }
}
