package net.jaldador.app.models

import android.content.Context
import android.content.SharedPreferences

// Clés SharedPreferences
private const val PREFS_NAME = "notification_prefs"

/**
 * These key strings are persisted on the device. Renaming one loses the stored value, which then
 * falls back to its default.
 */
private const val KEY_LAST_DAILY_SAFETY_TIP_DATE = "last_daily_safety_tip_date"

private const val KEY_DAILY_SAFETY_TIP_INDEX = "daily_safety_tip_index"

private const val KEY_NOTIFICATIONS_ENABLED = "notifications_enabled"

private const val KEY_DAILY_REMINDER_FREQUENCY = "daily_reminder_frequency"

/**
 * Extension pour accéder aux préférences de notifications
 */
fun Context.getNotificationPrefs(): SharedPreferences {
    // MODE_PRIVATE keeps the file readable only by this app. Every caller shares the single
    // "notification_prefs" file.
    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}

/**
 * Extension pour la dernière notification quotidienne envoyée (timestamp)
 */
var SharedPreferences.lastDailySafetyTipDate: Long
    get() = getLong(KEY_LAST_DAILY_SAFETY_TIP_DATE, 0L)
    set(value) = edit().putLong(KEY_LAST_DAILY_SAFETY_TIP_DATE, value).apply()

/**
 * Extension pour l'index du prochain conseil de sécurité
 */
var SharedPreferences.dailySafetyTipIndex: Int
    get() = getInt(KEY_DAILY_SAFETY_TIP_INDEX, 0)
    set(value) = edit().putInt(KEY_DAILY_SAFETY_TIP_INDEX, value).apply()

/**
 * Extension pour si les notifications push sont activées
 */
var SharedPreferences.notificationsEnabled: Boolean
    get() = getBoolean(KEY_NOTIFICATIONS_ENABLED, true)
    set(value) = edit().putBoolean(KEY_NOTIFICATIONS_ENABLED, value).apply()

/**
 * Extension pour la fréquence du rappel quotidien
 */
var SharedPreferences.dailyReminderFrequency: String
    get() = getString(KEY_DAILY_REMINDER_FREQUENCY, "daily") ?: "daily"
    set(value) = edit().putString(KEY_DAILY_REMINDER_FREQUENCY, value).apply()

/**
 * Extension pour si on peut envoyer une notification de sécurité quotidienne
 * Vérifie que l'intervalle de la fréquence choisie (minimumIntervalHours au moins) est passé depuis la dernière
 * Et que la fréquence configurée autorise l'envoi
 */
fun SharedPreferences.shouldSendDailySafetyTip(): Boolean {
    // Si les notifications sont désactivées, ne pas envoyer
    if (!notificationsEnabled) return false
    
    // Si la fréquence est "disabled", ne pas envoyer
    if (dailyReminderFrequency == "disabled") return false
    
    // 0 is the getter's default and means no tip has been sent yet, so the first tip goes out
    // without waiting.
    val lastDate = lastDailySafetyTipDate
    if (lastDate == 0L) return true
    
    // The chosen frequency spaces the tips (168 h for weekly), never closer than minimumIntervalHours.
    // 24 * 60 * 60 * 1000 = 86,400,000 ms. The Long literal makes the whole product Long.
    val intervalHours = maxOf(NotificationMessages.Frequency.minimumIntervalHours.toLong(), ReminderFrequency.fromString(dailyReminderFrequency.uppercase()).intervalHours)
    val intervalMillis = intervalHours * 60 * 60 * 1000L
    // A clock set backwards makes the difference negative, so sending is delayed until the
    // interval is reached again.
    return System.currentTimeMillis() - lastDate >= intervalMillis
}

/**
 * Extension pour obtenir le prochain conseil de sécurité et incrémenter l'index
 */
fun SharedPreferences.getNextDailySafetyTip(): String {
    // Reading a tip also records it as sent. Call this only when the notification is actually
    // posted.
    val currentIndex = dailySafetyTipIndex
    val tip = NotificationMessages.getDailySafetyTip(currentIndex)
    // Wraps by the number of tips, as getDailySafetyTip does.
    dailySafetyTipIndex = (currentIndex + 1) % NotificationMessages.dailySafetyTips.size
    // apply() writes asynchronously, but later reads on the same SharedPreferences instance see
    // the new value at once.
    lastDailySafetyTipDate = System.currentTimeMillis()
    return tip
}
