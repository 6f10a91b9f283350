/*
 * Collects data for a notification debug panel and turns it into a plain-text export. Scheduled
 * notification rows come from NotificationManagerService, device and runtime facts come from Build
 * and Runtime, and daily safety tip state comes from the "notification_prefs" shared preferences.
 * Each getter reads its source afresh on every call, and the object holds no state of its own. A
 * caller gathers the maps and the notification list first, then hands them all to
 * formatInfoForClipboard, which only formats what it receives.
 */
package net.jaldador.app.services

import android.content.Context
import android.os.Build
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import net.jaldador.app.BuildConfig
import net.jaldador.app.models.NotificationMessages
import net.jaldador.app.models.shouldSendDailySafetyTip

/**
 * 🛠️ HELPER DE DEBUG POUR LES NOTIFICATIONS
 * 
 * Fournit les données spécifiques aux notifications pour le panneau de debug
 */
object NotificationDebugHelper {
    
    /**
     * Récupère les informations réelles des notifications programmées
     */
    fun getScheduledNotifications(context: Context): List<ScheduledNotificationInfo> {
        // Whatever happens, the caller gets a non-empty list: the real rows, a single "none" row,
        // or a single "error" row.
        return try {
            // An exception thrown while getting the service or reading its debug list ends up in
            // the catch below.
            val notificationManager = NotificationManagerService.getInstance(context)
            val realNotifications = notificationManager.getScheduledNotificationsDebug()
            
            Log.d("NotificationDebugHelper", "✅ ${realNotifications.size} notifications réelles trouvées")
            
            // ifEmpty hands back the real list unchanged when it has rows, so the "none" row
            // (daysRemaining 0, inactive) appears only when nothing is scheduled.
            realNotifications.ifEmpty {
                // Placeholder si aucune notification programmée
                listOf(
                    ScheduledNotificationInfo(
                        id = "none",
                        type = "📝 Aucune notification programmée",
                        scheduledTime = "Lancez une vérification d'abonnement",
                        daysRemaining = 0,
                        isActive = false,
                        message = ""
                    )
                )
            }
        } catch (e: Exception) {
            Log.e("NotificationDebugHelper", "❌ Erreur récupération notifications", e)
            // daysRemaining -1 marks this row as a failure, unlike the 0 of the "none" row, and
            // the exception message is shown in scheduledTime.
            listOf(
                ScheduledNotificationInfo(
                    id = "error",
                    type = "Erreur",
                    scheduledTime = "Impossible de récupérer: ${e.message}",
                    daysRemaining = -1,
                    isActive = false,
                    message = ""
                )
            )
        }
    }
    
    /**
     * Obtient le type de notification lisible
     */
    private fun getReadableType(messageType: String): String {
        // Any type not listed here, including an empty string, gets the generic label.
        return when (messageType) {
            "expiring_7_days" -> "⏰ Expiration dans 7 jours"
            "expiring_3_days" -> "⚠️ Expiration dans 3 jours"
            "expiring_1_day" -> "🔴 Expiration demain"
            "expired" -> "❌ Expiré"
            "daily_safety_tip" -> "🛡️ Conseil Sécurité Quotidien"
            else -> "📱 Notification générique"
        }
    }
    
    /**
     * Récupère les informations système
     */
    fun getSystemInfo(): Map<String, String> {
        // The memory figures are the free and total space of this process's current heap, not of
        // the whole device.
        val runtime = Runtime.getRuntime()
        
        // Integer division truncates the memory values, so a 15.9 MB heap shows as "15 MB".
        return mapOf(
            "Android Version" to "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            "Device Model" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "Device Brand" to Build.BRAND,
            "Build Type" to Build.TYPE,
            "App Version" to "1.0.0",
            "Build Config" to if (BuildConfig.DEBUG) "Debug" else "Release",
            "Current Time" to SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(Date()),
            "Timezone" to TimeZone.getDefault().displayName,
            "Available Memory" to "${runtime.freeMemory() / 1024 / 1024} MB",
            "Total Memory" to "${runtime.totalMemory() / 1024 / 1024} MB"
        )
    }
    
    /**
     * Formate toutes les informations pour export
     */
    fun formatInfoForClipboard(
        userInfo: Map<String, String>,
        subscriptionInfo: Map<String, String>,
        locationInfo: Map<String, String>,
        networkInfo: Map<String, String>,
        systemInfo: Map<String, String>,
        notifications: List<ScheduledNotificationInfo>
    ): String {
        // Sections always come out in the same fixed order, and notifications sit between network
        // and system info. An empty map still prints its header followed by a blank line.
        return buildString {
            appendLine("=== JALDADOR DEBUG INFO ===")
            // The timestamp uses the device's default locale and time zone, so the same moment
            // reads differently on other devices.
            appendLine("Generated: ${SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(Date())}")
            appendLine()
            
            appendLine("=== USER INFO ===")
            // Entries print in the iteration order of each map as passed in. Duplicate keys cannot
            // occur, because a map holds each key only once.
            userInfo.forEach { (key, value) ->
                appendLine("$key: $value")
            }
            appendLine()
            
            appendLine("=== SUBSCRIPTION ===")
            subscriptionInfo.forEach { (key, value) ->
                appendLine("$key: $value")
            }
            appendLine()
            
            appendLine("=== LOCATION ===")
            locationInfo.forEach { (key, value) ->
                appendLine("$key: $value")
            }
            appendLine()
            
            appendLine("=== NETWORK ===")
            networkInfo.forEach { (key, value) ->
                appendLine("$key: $value")
            }
            appendLine()
            
            appendLine("=== SCHEDULED NOTIFICATIONS ===")
            // A notification line leaves out message, daysRemaining and the dates. For example,
            // the "none" row prints as "[none] 📝 Aucune notification programmée - Lancez une
            // vérification d'abonnement - Active: false".
            notifications.forEach { notif ->
                appendLine("[${notif.id}] ${notif.type} - ${notif.scheduledTime} - Active: ${notif.isActive}")
            }
            appendLine()
            
            appendLine("=== SYSTEM INFO ===")
            systemInfo.forEach { (key, value) ->
                appendLine("$key: $value")
            }
        }
    }
    
    /**
     * Informations sur le conseil sécurité quotidien
     */
    data class DailySafetyTipInfo(
        val currentIndex: Int,
        val totalTips: Int,
        val nextTip: String,
        val lastSentDate: String?,
        val canSend: Boolean,
        val frequency: String
    )
    
    /**
     * Récupère les informations sur le conseil sécurité quotidien programmé
     */
    fun getScheduledDailySafetyTips(context: Context): DailySafetyTipInfo {
        val prefs = context.getSharedPreferences("notification_prefs", Context.MODE_PRIVATE)
        
        /**
         * When a key is missing, its default applies: tip index 0, last-sent timestamp 0, and
         * frequency "daily".
         */
        val currentIndex = prefs.getInt("daily_safety_tip_index", 0)
        /**
         * A timestamp of 0 means no tip has been recorded as sent, and then lastSentDate is null.
         */
        val lastSentTimestamp = prefs.getLong("last_daily_safety_tip_date", 0L)
        /**
         * The elvis operator falls back to "daily" if getString still returns null.
         */
        val frequency = prefs.getString("daily_reminder_frequency", "daily") ?: "daily"
        
        // Calculer le prochain conseil
        val nextTip = NotificationMessages.getDailySafetyTip(currentIndex)
        
        // Vérifier si on peut envoyer le prochain conseil
        val canSend = prefs.shouldSendDailySafetyTip()
        
        // Formater la date du dernier envoi
        val lastSentDate = if (lastSentTimestamp > 0) {
            // This format keeps minutes but drops the seconds that the other timestamps show.
            SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(lastSentTimestamp))
        } else null
        
        /**
         * currentIndex is reported exactly as stored, and totalTips is the size of
         * NotificationMessages.dailySafetyTips. Any frequency value not matched below is shown as
         * "Quotidien", just like "daily".
         */
        return DailySafetyTipInfo(
            currentIndex = currentIndex,
            totalTips = NotificationMessages.dailySafetyTips.size, // Nombre total de conseils disponibles
            nextTip = nextTip,
            lastSentDate = lastSentDate,
            canSend = canSend,
            frequency = when(frequency) {
                "daily" -> "Quotidien"
                "three_times_weekly" -> "3 fois par semaine"
                "weekly" -> "Hebdomadaire"
                "disabled" -> "Désactivé"
                else -> "Quotidien"
            }
        )
    }
    
    /**
     * Informations sur une notification programmée pour le debug
     */
    data class ScheduledNotificationInfo(
        val id: String,
        val type: String,
        val scheduledTime: String,
        val daysRemaining: Int,
        val isActive: Boolean,
        val message: String = "",
        // Shown when the debug card is expanded; the placeholder rows keep the current time.
        val expirationDate: Date = Date(),
        val scheduledDate: Date = Date()
    )
}
