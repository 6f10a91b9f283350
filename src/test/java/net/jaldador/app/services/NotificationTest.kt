/*
 * Tests the app's scheduled notifications through AlarmManager and NotificationManager shadows:
 * the welcome alarm set on login, the subscription expiry reminders set by a subscription check,
 * and the safety tip with its frequency. Alarms are told apart by the message_type extra of their
 * PendingIntent's intent; scheduled() maps each type to its trigger time, so two alarms of one
 * type collapse into the last one. fire() runs an alarm and idles the main looper so its
 * notification can be read. BackendRule supplies the login and subscription answers.
 */
package net.jaldador.app.services

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import net.jaldador.app.BackendRule
import net.jaldador.app.advanceUntil
import net.jaldador.app.models.ReminderFrequency
import net.jaldador.app.models.getNotificationPrefs
import net.jaldador.app.models.lastDailySafetyTipDate
import net.jaldador.app.models.shouldSendDailySafetyTip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    @get:Rule
    val backend = BackendRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * message_type extra of the intent saved in the alarm's PendingIntent.
     */
    private fun ShadowAlarmManager.ScheduledAlarm.type() = shadowOf(operation).savedIntent.getStringExtra("message_type")

    /** The alarms that are set, by message type. */
    private fun scheduled() = alarms.scheduledAlarms.associate { it.type() to it.triggerAtTime }

    private fun fire(type: String) {
        // single() fails when there is no alarm of the type, or more than one.
        alarms.fireAlarm(alarms.scheduledAlarms.single { it.type() == type })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun posted(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)

    /**
     * Epoch millis of 10:00 on the date in the system time zone.
     */
    private fun tenOClock(date: LocalDate) = date.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** Runs the app's subscription check against an expiration date and waits for its reminders. */
    private fun checkSubscriptionExpiring(expiration: LocalDate, expectedTypes: Set<String>) {
        // Only the expiration changes while days_remaining keeps its default, so the asserted
        // times must follow from the date.
        backend.subscription(valid = true, expiration = expiration.toString())
        val before = scheduled()
        val subscriptions = SubscriptionService.getInstance(app)
        subscriptions.startPeriodicCheck()
        // The schedule must have changed and, besides welcome and the tip, hold exactly the
        // expected reminders; the change test stops an identical earlier schedule from passing at
        // once.
        advanceUntil(10) { scheduled() != before && scheduled().keys - "welcome" - "daily_safety_tip" == expectedTypes }
        // Stopped before the test goes on, so no further check runs during its assertions.
        subscriptions.stopPeriodicCheck()
    }

    @Test
    fun aLoginSchedulesTheWelcomeWhichPostsOnceOnly() {
        // Taken before sign-in so the window's lower bound cannot fall after the scheduling.
        val now = System.currentTimeMillis()
        backend.signIn()
        val welcome = alarms.scheduledAlarms.single { it.type() == "welcome" }
        // Welcome is due between 2 minutes after the start and 10 minutes after now.
        assertTrue(welcome.triggerAtTime in now + 2 * 60_000..System.currentTimeMillis() + 10 * 60_000)

        fire("welcome")
        assertEquals(listOf("Bienvenue sur JaldaDor ! 🎉"), posted().map { it.title() })
        assertEquals("jaldador_notifications", posted().single().channelId)

        // A second login sets no new welcome once it has been posted.
        backend.signIn()
        assertTrue(alarms.scheduledAlarms.none { it.type() == "welcome" })
    }

    @Test
    fun aSubscriptionCheckSchedulesTheRemindersAtTenOnTheirDays() {
        backend.signIn()
        val today = LocalDate.now()

        val inTenDays = today.plusDays(10)
        // Ten days out leaves room for all four reminders: 7, 3 and 1 days before, and on the day.
        checkSubscriptionExpiring(inTenDays, setOf("expiring_7_days", "expiring_3_days", "expiring_1_day", "expired"))
        assertEquals(tenOClock(inTenDays.minusDays(7)), scheduled()["expiring_7_days"])
        assertEquals(tenOClock(inTenDays.minusDays(3)), scheduled()["expiring_3_days"])
        assertEquals(tenOClock(inTenDays.minusDays(1)), scheduled()["expiring_1_day"])
        assertEquals(tenOClock(inTenDays), scheduled()["expired"])
        val listed = NotificationManagerService.getInstance(app).getScheduledNotificationsDebug()
        // Debug list ordered by days remaining ascending, the expiry itself first at 0.
        assertEquals(listOf(0, 1, 3, 7), listed.map { it.daysRemaining })
        assertEquals(tenOClock(inTenDays), listed.first().scheduledDate.time)

        val inTwoDays = today.plusDays(2)
        // With two days left the 7 and 3 day reminders would lie in the past; the earlier ones are
        // gone too, leaving only welcome beside the two.
        checkSubscriptionExpiring(inTwoDays, setOf("expiring_1_day", "expired"))
        assertEquals(setOf("welcome", "expiring_1_day", "expired"), scheduled().keys)
        assertEquals(tenOClock(inTwoDays.minusDays(1)), scheduled()["expiring_1_day"])

        fire("expiring_1_day")
        val reminder = posted().single()
        assertEquals("JaldaDor - Expiration demain", reminder.title())
        // The text names the subscription type from the answer.
        assertTrue(reminder.extras.getString(Notification.EXTRA_TEXT)!!.contains("Premium"))

        checkSubscriptionExpiring(today, setOf("expired"))
        val expired = scheduled()["expired"]!!
        // Today at 10:00 may already be past, so the expiry is due within 5 s of now instead.
        assertTrue("an expiry already reached is announced at once", expired - System.currentTimeMillis() in 0..5_000)
    }

    @Test
    fun aTipIsScheduledForTheChosenFrequencyAndDisablingCancelsEveryReminder() {
        backend.signIn()
        // Reminders are set first so the end of the test can see disabling remove them.
        checkSubscriptionExpiring(LocalDate.now().plusDays(10), setOf("expiring_7_days", "expiring_3_days", "expiring_1_day", "expired"))
        val notifications = NotificationManagerService.getInstance(app)
        notifications.setDailySafetyTipFrequency(ReminderFrequency.WEEKLY)
        val tip = scheduled()["daily_safety_tip"]!!
        // A weekly tip is due more than seven days from now.
        assertTrue(tip > LocalDateTime.now().plusDays(7).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
        val tips = app.getNotificationPrefs()
        // Two days after a tip, a weekly tip is not yet due.
        tips.lastDailySafetyTipDate = System.currentTimeMillis() - 2 * 24 * 3_600_000L
        assertFalse("a weekly tip waits a week after the last one", tips.shouldSendDailySafetyTip())

        notifications.setNotificationsEnabled(false)
        // Disabling cancels the tip and every subscription reminder but keeps the welcome alarm.
        assertEquals(setOf("welcome"), scheduled().keys)
    }
}
