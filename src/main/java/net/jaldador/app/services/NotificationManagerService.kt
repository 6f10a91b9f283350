/*
 * Process-wide singleton that stores notification settings, creates the app's notification channel
 * and sets exact alarms that broadcast to NotificationReceiver for subscription expiry reminders,
 * a daily safety tip and a one-time welcome message. Settings live in an encrypted preferences
 * file, with a plain file as a fallback, and are mirrored into StateFlows for observers. Turning
 * settings off or on cancels or reschedules alarms. Each alarm is keyed by the hash of a type
 * string used as the PendingIntent request code, so scheduling the same type again replaces the
 * earlier alarm, and cancelling rebuilds the same PendingIntent. Scheduled subscription times are
 * written back to preferences so that a debug list can be rebuilt later.
 */
package net.jaldador.app.services

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.random.Random
import net.jaldador.app.R
import net.jaldador.app.config.AppConfig
import net.jaldador.app.models.NotificationMessages
import net.jaldador.app.models.ReminderFrequency
import net.jaldador.app.models.SubscriptionStatus
import net.jaldador.app.models.dailyReminderFrequency
import net.jaldador.app.models.getNextDailySafetyTip
import net.jaldador.app.models.getNotificationPrefs
import net.jaldador.app.models.shouldSendDailySafetyTip

/**
 * Service de gestion des notifications pour JaldaDor
 * Gère l'affichage et la programmation des notifications
 */
class NotificationManagerService private constructor(private val context: Context) {
    
    companion object {
        private const val CHANNEL_ID = "jaldador_notifications"
        private const val CHANNEL_NAME = "Notifications JaldaDor"
        private const val CHANNEL_DESCRIPTION = "Notifications pour l'application JaldaDor"
        /**
         * A fixed id, so each new test notification replaces the one already shown instead of
         * stacking.
         */
        private const val TEST_NOTIFICATION_ID = 1001
        
        // Préférences de notifications
        private const val PREF_NOTIFICATIONS_ENABLED = "notifications_enabled"
        /**
         * Stored as the enum constant's name and read back through ReminderFrequency.fromString.
         */
        private const val PREF_DAILY_SAFETY_TIP_FREQUENCY = "daily_safety_tip_frequency"
        /**
         * Only markWelcomeNotificationSent sets this flag, so scheduleWelcomeNotification keeps
         * arming the alarm on every call until that method has run.
         */
        private const val PREF_WELCOME_NOTIFICATION_SENT = "welcome_notification_sent"
        
        @Volatile
        private var INSTANCE: NotificationManagerService? = null
        
        /**
         * Double-checked locking. The fast path reads INSTANCE without a lock, and only a null
         * result enters synchronized, where the check is repeated.
         */
        fun getInstance(context: Context): NotificationManagerService {
            return INSTANCE ?: synchronized(this) {
                // The application context is kept, so the singleton never holds on to an Activity
                // that was passed in.
                INSTANCE ?: NotificationManagerService(context.applicationContext).also { instance ->
                    INSTANCE = instance
                }
            }
        }
    }

    /**
     * Lazy, but it is forced during construction because the _notificationsEnabled initializer
     * below reads it. Any failure to build the encrypted store therefore shows up while the
     * instance is being created.
     */
    private val sharedPreferences by lazy {
        try {
            // The master key is created in the Android keystore on first use and reused afterwards
            // under the same alias.
            val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            EncryptedSharedPreferences.create(
                "notification_prefs",
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // Any exception from the keystore or the encrypted file is swallowed here. Values
            // written to the fallback file are not visible in the encrypted one, and values in the
            // encrypted one are not visible here.
            Log.e("NotificationManager", "⚠️ EncryptedPrefs failed, using normal: ${e.message}")
            context.getSharedPreferences("notification_prefs_fallback", Context.MODE_PRIVATE)
        }
    }

    /**
     * Read once when the instance is built. Later changes go through setNotificationsEnabled,
     * which keeps the flow and the stored value in step. The default is enabled.
     */
    private val _notificationsEnabled = MutableStateFlow(sharedPreferences.getBoolean(PREF_NOTIFICATIONS_ENABLED, true))
    val notificationsEnabled: StateFlow<Boolean> = _notificationsEnabled.asStateFlow()

    /**
     * Falls back to "DAILY" both when the key is missing and when getString returns null.
     */
    private val _dailySafetyTipFrequency = MutableStateFlow(
        ReminderFrequency.fromString(sharedPreferences.getString(PREF_DAILY_SAFETY_TIP_FREQUENCY, "DAILY") ?: "DAILY")
    )
    val dailySafetyTipFrequency: StateFlow<ReminderFrequency> = _dailySafetyTipFrequency.asStateFlow()

    /**
     * Runs after the property initializers above, in declaration order, so the preferences already
     * exist. The channel is created once per process because only one instance is built.
     */
    init {
        createNotificationChannel()
    }

    /**
     * The flow is updated first and the value is persisted asynchronously with apply().
     * Re-enabling only reschedules the daily tip; subscription reminders come back only when
     * scheduleSubscriptionNotifications is called again.
     */
    fun setNotificationsEnabled(enabled: Boolean) {
        _notificationsEnabled.value = enabled
        sharedPreferences.edit().putBoolean(PREF_NOTIFICATIONS_ENABLED, enabled).apply()
        
        if (!enabled) {
            cancelAllReminders()
        } else {
            // Reprogrammer les rappels si on les réactive
            scheduleReminders()
        }
    }

    /**
     * The frequency is written to the encrypted store as the enum name and to the plain store in
     * lowercase. Both writes happen even when notifications are off.
     */
    fun setDailySafetyTipFrequency(frequency: ReminderFrequency) {
        _dailySafetyTipFrequency.value = frequency
        sharedPreferences.edit().putString(PREF_DAILY_SAFETY_TIP_FREQUENCY, frequency.name).apply()
        // shouldSendDailySafetyTip spaces the tips from the plain "notification_prefs" file, in lowercase
        context.getNotificationPrefs().dailyReminderFrequency = frequency.name.lowercase()
        
        // Reprogrammer les conseils quotidiens avec la nouvelle fréquence
        if (notificationsEnabled.value) {
            // When notifications are disabled, the new frequency is only saved and no alarm is
            // set.
            scheduleDailySafetyTips(frequency)
        }
    }

    private fun scheduleReminders() {
        // Programmer les conseils quotidiens
        val frequency = _dailySafetyTipFrequency.value
        // The only reminder rescheduled on re-enable is the safety tip, using the last frequency
        // held in the flow.
        scheduleDailySafetyTips(frequency)
    }

    /**
     * Arms a single exact alarm for the next tip. DISABLED cancels any pending tip instead. The
     * gate in shouldSendDailySafetyTip can skip scheduling altogether.
     */
    private fun scheduleDailySafetyTips(frequency: ReminderFrequency) {
        if (frequency == ReminderFrequency.DISABLED) {
            cancelDailySafetyTips()
            return
        }

        // This reads the plain file rather than the encrypted sharedPreferences. The gate and the
        // tip picker are SharedPreferences extensions that work on this file.
        val currentPrefs = context.getSharedPreferences("notification_prefs", Context.MODE_PRIVATE)
        
        // Vérifier s'il faut programmer le conseil aujourd'hui
        if (!currentPrefs.shouldSendDailySafetyTip()) {
            // When the gate says no, nothing is cancelled, so an alarm set earlier stays armed.
            Log.d("NotificationManager", "💡 Conseil quotidien ignoré (déjà envoyé aujourd'hui)")
            return
        }

        try {
            // The tip text is chosen now and stored as an intent extra, so the message shown is
            // fixed when the alarm is set, not when it fires.
            val tip = currentPrefs.getNextDailySafetyTip()
            val scheduledTime = NotificationMessages.randomDailyReminderTime()
            
            // A null time returns silently: no alarm is set and nothing is logged.
            if (scheduledTime == null) {
                return
            }
            
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Uses the same action as the subscription reminders, so the receiver has to tell them
            // apart by the message_type extra.
            val intent = Intent(context, NotificationReceiver::class.java).apply {
                action = "net.jaldador.app.SUBSCRIPTION_REMINDER"
                putExtra("message_type", "daily_safety_tip")
                putExtra("message", tip)
            }
            // Same request code as in cancelDailySafetyTips. Combined with FLAG_UPDATE_CURRENT, a
            // new schedule replaces the previous tip alarm and its extras.
            val requestCode = "daily_safety_tip".hashCode()
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // Calculer le jour de déclenchement selon la fréquence
            val calendar = Calendar.getInstance()
            // The calendar takes the full date and time from scheduledTime. If that moment is not
            // in the future, exactly one day is added. Example: now is 15:00 and the chosen time
            // is 09:30 today, so the alarm moves to 09:30 tomorrow.
            calendar.time = scheduledTime
            
            // Si l'heure programmée est déjà passée aujourd'hui, programmer pour demain
            if (calendar.timeInMillis <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_YEAR, 1)
            }
            
            // Captured before the frequency offset below, so the log line prints this time without
            // the extra days.
            val triggerTime = calendar.timeInMillis
            
            // Ajuster le délai selon la fréquence
            when (frequency) {
                // DAILY keeps the time from the step above, which is later today or the same time
                // tomorrow.
                ReminderFrequency.DAILY -> {
                    // Aucun décalage supplémentaire
                }
                // Example: 09:30 tomorrow plus 2 days gives 09:30 three days from now.
                ReminderFrequency.THREE_TIMES_WEEKLY -> {
                    // Programmer dans 2 jours (tous les 3 jours environ)
                    calendar.add(Calendar.DAY_OF_YEAR, 2)
                }
                // Seven days are added on top of any one-day roll-over, so the alarm can land up
                // to eight days ahead.
                ReminderFrequency.WEEKLY -> {
                    // Programmer dans 7 jours
                    calendar.add(Calendar.DAY_OF_YEAR, 7) 
                }
                else -> return
            }
            
            val finalTriggerTime = calendar.timeInMillis
            
            // A one-shot exact alarm that also fires in Doze. Nothing here repeats it, so the next
            // tip exists only if this method runs again. On recent Android versions, a missing
            // exact-alarm permission throws a SecurityException, which the catch below logs.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                finalTriggerTime,
                pendingIntent
            )
            
            val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
            val formattedDate = dateFormat.format(java.util.Date(triggerTime))
            Log.d("NotificationManager", "✅ Conseil sécurité programmé: $formattedDate (Fréquence: ${frequency.displayName})")
            
        } catch (e: Exception) {
            // Every failure is only logged, and the previous alarm, if any, is left as it was.
            Log.e("NotificationManager", "❌ Erreur programmation conseil quotidien", e)
        }
    }

    /**
     * Keeps the calendar date of targetDayTime in the device time zone and moves the time to
     * AppConfig.SUBSCRIPTION_NOTIFICATION_HOUR on the hour. If that moment has already passed,
     * nothing is scheduled.
     */
    private fun scheduleNotificationAt10AM(targetDayTime: Long, messageType: String, daysRemaining: Int, message: String? = null) {
        try {
            val calendar = Calendar.getInstance().apply {
                timeInMillis = targetDayTime
                set(Calendar.HOUR_OF_DAY, AppConfig.SUBSCRIPTION_NOTIFICATION_HOUR) // 10h00
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            
            val triggerTime = calendar.timeInMillis
            
            // Ne programmer que si la date est dans le futur
            if (triggerTime <= System.currentTimeMillis()) {
                // Returns here, so a reminder whose day has already reached that hour is dropped
                // rather than sent late.
                Log.d("NotificationManager", "Notification $messageType ignorée (dans le passé)")
                return
            }
            
            // scheduleNotificationAt checks the past again, which also covers callers that skip
            // this method.
            scheduleNotificationAt(triggerTime, messageType, daysRemaining, message)
            
        } catch (e: Exception) {
            Log.e("NotificationManager", "❌ Erreur programmation notification à 10h $messageType", e)
        }
    }
    
    /**
     * Arms an exact alarm for one subscription message type and records the trigger time for the
     * debug list. The message extra is added only when message is non-null.
     */
    private fun scheduleNotificationAt(triggerTime: Long, messageType: String, daysRemaining: Int, message: String? = null) {
        // Ne programmer que si la date est dans le futur
        if (triggerTime <= System.currentTimeMillis()) {
            Log.d("NotificationManager", "Notification $messageType ignorée (dans le passé)")
            return
        }

        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, NotificationReceiver::class.java).apply {
                action = "net.jaldador.app.SUBSCRIPTION_REMINDER"
                putExtra("message_type", messageType)
                putExtra("days_remaining", daysRemaining)
                message?.let { putExtra("message", it) }
            }
            
            // The request code is the type's hash, the same as in cancelSubscriptionNotifications,
            // so a reschedule replaces the alarm of the same type and a cancel finds it.
            val requestCode = messageType.hashCode()
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // As with the daily tip, an exact-alarm refusal surfaces as an exception caught below,
            // and in that case the debug info is not saved.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                pendingIntent
            )
            
            val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
            val formattedDate = dateFormat.format(java.util.Date(triggerTime))
            Log.d("NotificationManager", "✅ Notification $messageType programmée pour: $formattedDate")
            
            // Sauvegarder les informations de notification programmée pour le debug
            saveScheduledNotificationInfo(messageType, triggerTime, daysRemaining)
            
        } catch (e: Exception) {
            Log.e("NotificationManager", "❌ Erreur programmation notification $messageType", e)
        }
    }

    /**
     * Rebuilds a PendingIntent for each known type with the same action, component and request
     * code. PendingIntent matching ignores extras, so each rebuilt intent matches the armed one
     * and its alarm is cancelled.
     */
    private fun cancelSubscriptionNotifications() {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            
            // This list must match the message types used in scheduleSubscriptionNotifications; a
            // type missing here would never be cancelled.
            val messageTypes = listOf(
                "expiring_7_days",
                "expiring_3_days",
                "expiring_1_day",
                "expired"
            )
            
            for (messageType in messageTypes) {
                val intent = Intent(context, NotificationReceiver::class.java).apply {
                    action = "net.jaldador.app.SUBSCRIPTION_REMINDER"
                    putExtra("message_type", messageType)
                }
                
                val requestCode = messageType.hashCode()
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // The saved scheduled_* debug keys are not removed here, so they remain until the
                // same type is scheduled again.
                alarmManager.cancel(pendingIntent)
            }
            
            Log.d("NotificationManager", "Notifications d'abonnement annulées")
        } catch (e: Exception) {
            Log.e("NotificationManager", "Erreur annulation notifications", e)
        }
    }

    /**
     * The welcome alarm is not part of this, so it can still fire after notifications are turned
     * off.
     */
    private fun cancelAllReminders() {
        // Annuler les rappels d'abonnement
        cancelSubscriptionNotifications()
        
        // Annuler les conseils quotidiens
        cancelDailySafetyTips()
        
        Log.d("NotificationManager", "Annulation de tous les rappels")
    }

    private fun cancelDailySafetyTips() {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            
            val intent = Intent(context, NotificationReceiver::class.java).apply {
                action = "net.jaldador.app.SUBSCRIPTION_REMINDER"
                putExtra("message_type", "daily_safety_tip")
            }
            
            // Must stay equal to the request code used in scheduleDailySafetyTips, or the armed
            // tip alarm would not be found.
            val requestCode = "daily_safety_tip".hashCode()
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.cancel(pendingIntent)
            
            Log.d("NotificationManager", "Conseils quotidiens annulés")
        } catch (e: Exception) {
            Log.e("NotificationManager", "Erreur annulation conseils quotidiens", e)
        }
    }

    /**
     * Planifie une notification de bienvenue à une heure aléatoire entre 2 et 10 minutes
     */
    fun scheduleWelcomeNotification() {
        // Vérifier si la notification de bienvenue a déjà été envoyée
        if (sharedPreferences.getBoolean(PREF_WELCOME_NOTIFICATION_SENT, false)) {
            // Once the flag is set, every later call ends here without touching the alarm manager.
            Log.d("NotificationManager", "Notification de bienvenue déjà envoyée")
            return
        }
        
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, NotificationReceiver::class.java).apply {
                action = "net.jaldador.app.SUBSCRIPTION_REMINDER"
                putExtra("message_type", "welcome")
            }
            
            // The request code is hashed from "welcome_notification", not from the "welcome"
            // extra. Calling again before the alarm fires replaces the pending alarm and picks a
            // new delay.
            val requestCode = "welcome_notification".hashCode()
            val pendingIntent = PendingIntent.getBroadcast(
                context, 
                requestCode, 
                intent, 
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // Heure aléatoire entre 2 et 10 minutes dans le futur
            val delayMinutes = Random.nextInt(2, 11)
            // nextInt(2, 11) excludes 11, so the delay is 2 to 10 minutes. Example: 4 minutes
            // gives 4 * 60 * 1000 = 240000 ms, and the largest value, 600000, fits easily in an
            // Int.
            val triggerTime = System.currentTimeMillis() + (delayMinutes * 60 * 1000)
            
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                pendingIntent
            )
            
            val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val formattedDate = dateFormat.format(java.util.Date(triggerTime))
            Log.d("NotificationManager", "🎉 Notification de bienvenue programmée pour: $formattedDate (dans $delayMinutes minutes)")
            
        } catch (e: Exception) {
            Log.e("NotificationManager", "❌ Erreur programmation notification de bienvenue", e)
        }
    }

    /**
     * Marque la notification de bienvenue comme envoyée pour éviter les doublons
     */
    fun markWelcomeNotificationSent() {
        // apply() writes asynchronously, but the in-memory value changes at once, so a following
        // scheduleWelcomeNotification call already returns early.
        sharedPreferences.edit()
            .putBoolean(PREF_WELCOME_NOTIFICATION_SENT, true)
            .apply()
        Log.d("NotificationManager", "✅ Notification de bienvenue marquée comme envoyée")
    }

    /**
     * Cancels all expiry alarms, then re-arms those whose day has not yet reached the notification
     * hour, or sends an "expired" alert a few seconds later if the subscription has already
     * lapsed.
     */
    fun scheduleSubscriptionNotifications(subscriptionStatus: SubscriptionStatus?) {
        if (subscriptionStatus == null) {
            Log.w("NotificationManager", "Pas de statut d'abonnement fourni")
            return
        }

        // A null or empty date returns before the cancel below, so existing expiry alarms stay in
        // place.
        val expirationDateString = subscriptionStatus.subscription.expirationDate
        if (expirationDateString.isNullOrEmpty()) {
            Log.w("NotificationManager", "Pas de date d'expiration dans le statut")
            return
        }
        
        // Indiquer que la version v2 des messages de notifications est implémentée
        val messagesVersion = sharedPreferences.getInt("notification_messages_version", 0)
        // The stored version is only raised here; nothing else in this class reads it.
        val currentVersion = 2 // Version des messages de notifications
        if (messagesVersion < currentVersion) {
            Log.d("NotificationManager", "🔄 Mise à jour des messages de notifications (version $currentVersion)")
            sharedPreferences.edit().putInt("notification_messages_version", currentVersion).apply()
        }

        try {
            // Annuler les notifications existantes
            cancelSubscriptionNotifications()

            // Parser la date d'expiration
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            // The date is parsed as midnight in the device time zone. A malformed string makes
            // parse throw, which the catch below logs. Because the cancel has already run, the old
            // alarms are gone in that case.
            val expirationDate = dateFormat.parse(expirationDateString) ?: return
            val now = System.currentTimeMillis()
            // Because this is midnight, on the expiration day itself expirationTime is already in
            // the past, and the else branch runs.
            val expirationTime = expirationDate.time

            // getSubscriptionTier is called on the status, and its result selects the 7-day
            // message and fills the placeholders.
            val tier = subscriptionStatus.getSubscriptionTier()
            Log.d("NotificationManager", "🔔 Programmation notifications pour expiration: $expirationDateString (Tier: ${tier.displayName})")

            // Ne programmer que si l'abonnement n'est pas encore expiré
            if (expirationTime > now) {
                // Programmer à 7 jours, 3 jours, 1 jour et à l'expiration
                val day7Time = expirationTime - (7 * 24 * 60 * 60 * 1000L)
                val day3Time = expirationTime - (3 * 24 * 60 * 60 * 1000L)
                // These are fixed 24-hour steps back from midnight. The 10 AM helper then keeps
                // only the resulting date. Example: expiry on day D gives reminders on D-7, D-3
                // and D-1 at the notification hour, and the "expired" notice at that hour on D
                // itself.
                val day1Time = expirationTime - (1 * 24 * 60 * 60 * 1000L)
                
                // Personnaliser les messages selon le tier d'abonnement
                val message7Days = NotificationMessages.replacePlaceholders(
                    NotificationMessages.expiring7DaysMessage(tier),
                    tier,
                    expirationDate,
                    null
                )
                
                // Only the 7-day text depends on the tier. The 3-day, 1-day and expired texts use
                // shared templates that are personalized through replacePlaceholders alone.
                val message3Days = NotificationMessages.replacePlaceholders(
                    NotificationMessages.expiring3Days,
                    tier,
                    expirationDate,
                    null
                )
                
                val message1Day = NotificationMessages.replacePlaceholders(
                    NotificationMessages.expiring1Day,
                    tier,
                    expirationDate,
                    null
                )
                
                val messageExpired = NotificationMessages.replacePlaceholders(
                    NotificationMessages.expired,
                    tier,
                    expirationDate,
                    null
                )
                
                // Programmer les notifications à 10h pour chaque jour de rappel
                scheduleNotificationAt10AM(day7Time, "expiring_7_days", 7, message7Days)
                // Each call checks the past on its own. Example: with expiry two days away, the 7-
                // and 3-day reminders are skipped and only the 1-day and expired ones are armed.
                scheduleNotificationAt10AM(day3Time, "expiring_3_days", 3, message3Days)
                scheduleNotificationAt10AM(day1Time, "expiring_1_day", 1, message1Day)
                scheduleNotificationAt10AM(expirationTime, "expired", 0, messageExpired)

                Log.d("NotificationManager", "✅ Notifications personnalisées programmées à 10h avec tier: ${tier.displayName}")
            } else {
                // Notification immédiate si déjà expiré
                val messageExpired = NotificationMessages.replacePlaceholders(
                    NotificationMessages.expired,
                    tier,
                    expirationDate,
                    null
                )
                // Goes straight to scheduleNotificationAt, so the hour rule does not apply. The
                // "expired" request code means a repeat call replaces this alarm instead of adding
                // another.
                scheduleNotificationAt(now + 5000, "expired", 0, messageExpired) // 5 secondes
                Log.d("NotificationManager", "⚠️ Abonnement déjà expiré, notification immédiate")
            }
        } catch (e: Exception) {
            Log.e("NotificationManager", "❌ Erreur programmation notifications abonnement", e)
        }
    }

    /**
     * Notification channels exist only from API 26. On older versions the builder's channel id is
     * ignored.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = CHANNEL_DESCRIPTION
                enableLights(true)
                enableVibration(true)
            }
            
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose id already exists does not reset settings the user has
            // changed.
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Shows a notification at once, without an alarm. On API 33 and above it first checks whether
     * notifications are allowed and only logs when they are not.
     */
    fun sendTestNotification() {
        try {
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_jaldador)
                .setContentTitle("Test JaldaDor")
                .setContentText("Les notifications fonctionnent correctement ! 🚨")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)

            val notificationManager = NotificationManagerCompat.from(context)
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Below API 33 this check is skipped, and notify is called directly.
                if (notificationManager.areNotificationsEnabled()) {
                    notificationManager.notify(TEST_NOTIFICATION_ID, builder.build())
                    Log.d("NotificationManager", "Notification de test envoyée")
                } else {
                    Log.w("NotificationManager", "Permissions de notification non accordées")
                }
            } else {
                notificationManager.notify(TEST_NOTIFICATION_ID, builder.build())
                Log.d("NotificationManager", "Notification de test envoyée")
            }
        } catch (e: SecurityException) {
            // A SecurityException is caught separately from other errors so that a permission
            // refusal gets its own log message.
            Log.e("NotificationManager", "Erreur de permissions pour notification", e)
        } catch (e: Exception) {
            Log.e("NotificationManager", "Erreur lors de l'envoi de notification", e)
        }
    }

    /**
     * Sauvegarde les informations d'une notification programmée dans SharedPreferences
     * pour permettre le debug
     */
    private fun saveScheduledNotificationInfo(messageType: String, triggerTime: Long, daysRemaining: Int) {
        // The keys are built from the message type, so each type keeps only its most recent
        // trigger time and day count.
        val editor = sharedPreferences.edit()
        
        // Sauvegarder les informations de la notification
        editor.putLong("scheduled_${messageType}_time", triggerTime)
        editor.putInt("scheduled_${messageType}_days", daysRemaining)
        
        editor.apply()
    }
    
    /**
     * Récupère la liste des notifications programmées avec leurs informations complètes
     * renvoie la liste des notifications personnalisées et leurs données
     */
    fun getScheduledNotificationsDebug(): List<NotificationDebugHelper.ScheduledNotificationInfo> {
        // Rebuilds the list from the scheduled_* keys, not from the alarm manager. An entry can
        // therefore describe an alarm that has since been cancelled or has already fired.
        val scheduledNotifications = mutableListOf<NotificationDebugHelper.ScheduledNotificationInfo>()
        
        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        val expirationDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        
        // Récupérer le statut d'abonnement pour avoir le bon tier et la date d'expiration
        val subscriptionService = SubscriptionService.getInstance(context)
        // This reads SubscriptionService's current value, which can be null; in that case the tier
        // falls back to STANDARD and the expiration date to null.
        val subscriptionStatus = subscriptionService.subscriptionStatus.value
        val tier = subscriptionStatus?.getSubscriptionTier() ?: NotificationMessages.SubscriptionTier.STANDARD
        // A date that cannot be parsed becomes null instead of failing the whole list.
        val expirationDate = subscriptionStatus?.subscription?.expirationDate?.let { 
            try { expirationDateFormat.parse(it) } catch (e: Exception) { null }
        }
        
        // Mapping des types de notifications avec leurs noms d'affichage
        val day7Message = NotificationMessages.expiring7DaysMessage(tier)
        // Each type is paired with a display label and the unfilled template used when it was
        // scheduled.
        val notificationTypes = listOf(
            "expiring_7_days" to ("⏰ Expiration dans 7 jours" to day7Message),
            "expiring_3_days" to ("⚠️ Expiration dans 3 jours" to NotificationMessages.expiring3Days),
            "expiring_1_day" to ("🔴 Expiration demain" to NotificationMessages.expiring1Day),
            "expired" to ("❌ Expiré" to NotificationMessages.expired)
        )
        
        for ((messageType, typeInfo) in notificationTypes) {
            // A stored time of 0 means the type was never scheduled, so the type is skipped. The
            // day count defaults to -1 but is only read together with a saved time.
            val triggerTime = sharedPreferences.getLong("scheduled_${messageType}_time", 0L)
            val daysRemaining = sharedPreferences.getInt("scheduled_${messageType}_days", -1)
            
            if (triggerTime > 0) {
                // True while the recorded trigger time is still ahead of now, so past or fired
                // entries stay listed but are marked as no longer current.
                val isCurrent = triggerTime > System.currentTimeMillis()
                val (typeName, baseMessage) = typeInfo
                
                // Appliquer les placeholders pour obtenir le message personnalisé final
                val finalMessage = NotificationMessages.replacePlaceholders(
                    baseMessage,
                    tier,
                    expirationDate,
                    null
                )
                
                // The id is the same type hash used as the request code. When no expiration date
                // is known, the trigger time takes its place.
                scheduledNotifications.add(
                    NotificationDebugHelper.ScheduledNotificationInfo(
                        messageType.hashCode().toString(),
                        typeName,
                        dateFormat.format(java.util.Date(triggerTime)),
                        daysRemaining,
                        isCurrent,
                        finalMessage,
                        expirationDate ?: java.util.Date(triggerTime),
                        java.util.Date(triggerTime)
                    )
                )
            }
        }
        
        // Ascending by days remaining, so the order is expired (0), then 1, 3 and 7.
        return scheduledNotifications.sortedBy { it.daysRemaining }
    }
    
    /**
     * Informations pour debug des notifications
     */
    fun getDebugInfo(): Map<String, String> {
        // A snapshot taken when called: flow values and the permission state are read once and not
        // observed afterwards.
        return mapOf(
            "Notifications activées" to if (notificationsEnabled.value) "✅" else "❌",
            "Fréquence conseils quotidiens" to dailySafetyTipFrequency.value.displayName,
            "Canal créé" to CHANNEL_ID,
            "Permissions Android" to if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and above this reflects whether the user allows the app's
                // notifications. Older versions always report granted.
                if (NotificationManagerCompat.from(context).areNotificationsEnabled()) "✅" else "❌"
            } else "✅ (API < 33)",
            "Version SDK" to android.os.Build.VERSION.SDK_INT.toString(),
            "Dernière notification test" to "ID: $TEST_NOTIFICATION_ID"
        )
    }
}
