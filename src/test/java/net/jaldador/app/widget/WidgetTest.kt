/*
 * Exercises the home-screen widgets of three sizes under Robolectric: taps on their views, the
 * countdown, the alert sent to the backend and the status that follows. The test plays the
 * launcher and the system: addWidget installs a widget with the provider info its services read,
 * and runServices creates, starts and destroys the services the app asks for, which Robolectric
 * only records. until() calls runServices on every polling round, so work handed from a provider
 * to a service, or between services, keeps moving while the test waits.
 */
package net.jaldador.app.widget

import android.app.Application
import android.app.Service
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import net.jaldador.app.BackendRule
import net.jaldador.app.R
import net.jaldador.app.advanceUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule
    val backend = BackendRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Live controllers keyed by class name, one instance per service class as on Android.
     */
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    private fun addWidget(provider: Class<out AppWidgetProvider>, layout: Int): Int {
        // Robolectric hands an explicit broadcast to every receiver whose filter has its action as
        // well; Android gives it to the named provider alone. Only the provider under test stays.
        shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
            .filter { it is JaldaDorBaseWidgetProvider && it.javaClass != provider }
            .forEach { app.unregisterReceiver(it) }
        val id = widgets.createWidget(provider, layout)
        // createWidget leaves the widget without provider info, which the widget services read to
        // find the widget's size: give it the info that the launcher would hold
        val record = ReflectionHelpers.getField<Map<Int, Any>>(widgets, "widgetInfos")[id]
        // Only the provider component is filled; every other field keeps its AppWidgetProviderInfo
        // default.
        ReflectionHelpers.setField(record, "info", AppWidgetProviderInfo().apply { this.provider = ComponentName(app, provider) })
        return id
    }

    private fun view(widgetId: Int, id: Int): View = widgets.getViewFor(widgetId).findViewById(id)
    private fun text(widgetId: Int, id: Int) = (view(widgetId, id) as TextView).text.toString()
    /**
     * Only VISIBLE counts; INVISIBLE and GONE are both hidden.
     */
    private fun shown(widgetId: Int, id: Int) = view(widgetId, id).visibility == View.VISIBLE

    private fun tap(widgetId: Int, id: Int) {
        view(widgetId, id).performClick()
        // Idles the main looper so whatever the click sends is handled before the widget is read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Plays the system's part: runs the services the app started and destroys those that it or they stopped. */
    private fun runServices() {
        // Services that stopped themselves are destroyed and forgotten first, so a later start
        // builds a new instance.
        services.filterValues { shadowOf(it.get()).isStoppedBySelf }.forEach { (name, controller) ->
            services.remove(name)
            controller.destroy()
        }
        while (true) {
            // Drains the start queue in order; a start for a running class reaches the same
            // instance, as on Android.
            val started = shadowOf(app).nextStartedService ?: break
            val type = Class.forName(started.component!!.className).asSubclass(Service::class.java)
            val controller = services.getOrPut(type.name) { Robolectric.buildService(type, started).create() }
            controller.withIntent(started).startCommand(0, 1)
        }
        while (true) {
            // Then stopService requests; an unknown or already destroyed service is skipped by the
            // null-safe destroy.
            val stopped = shadowOf(app).nextStoppedService ?: break
            services.remove(stopped.component!!.className)?.destroy()
        }
        // Lets what the services posted to the main looper run before the next check.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun until(seconds: Int, condition: () -> Boolean) = advanceUntil(seconds, step = ::runServices, condition = condition)

    /**
     * Signed out, a tap shows the error instead of a countdown, and a tap on the error restores
     * the ready circle.
     */
    @Test
    fun aTapWhileSignedOutShowsTheErrorWhichATapDismisses() {
        val widget = addWidget(JaldaDorSmallWidgetProvider::class.java, R.layout.widget_alert_guard_small)
        assertTrue(shown(widget, R.id.widget_alert_circle))

        tap(widget, R.id.widget_main_container)
        assertTrue(shown(widget, R.id.widget_error_layout))
        assertEquals("Non connecté", text(widget, R.id.widget_error_text))
        // The refused tap started no service.
        assertNull(shadowOf(app).nextStartedService)

        tap(widget, R.id.widget_error_layout)
        assertTrue(shown(widget, R.id.widget_alert_circle))
    }

    @Test
    fun aTapCountsDownSendsTheAlertAndFollowsItUntilCompletedThenReady() {
        // The session from signIn supplies the token the widget sends with its alert.
        backend.signIn()
        backend.answer("alert.php", """{"success":true,"data":{"alert_id":7,"status":"lancé","coordinates":{"latitude":0.0,"longitude":0.0}}}""")
        val widget = addWidget(JaldaDorMediumWidgetProvider::class.java, R.layout.widget_alert_guard_medium)

        tap(widget, R.id.widget_main_container)
        runServices()
        // Right after the tap and the service start, the countdown shows 3.
        assertEquals("3", text(widget, R.id.widget_countdown_timer))
        assertEquals("Envoi dans 3s", text(widget, R.id.widget_countdown_text))
        // 2.5 s of looper time brings it to 1 but not past it, so the countdown is still shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500))
        assertTrue("the last second is counted too", shown(widget, R.id.widget_countdown_layout))
        assertEquals("1", text(widget, R.id.widget_countdown_timer))

        until(15) { shown(widget, R.id.widget_status_layout) && text(widget, R.id.widget_status_label) == "Alerte lancée" }
        // The alert carries the session token obtained at login.
        assertEquals("tok-123", backend.bodies("alert.php").single()["token"].asString)

        // From now on the status poll reports the alert as terminé, dated now.
        backend.answer("check_alert_status.php", """{"success":true,"data":{"has_alert":true,"alert":{"id":"7","status":"terminé",
            "date_creation":"${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())}","coordinates":{"latitude":0.0,"longitude":0.0}}}}""")
        until(20) { text(widget, R.id.widget_status_label) == "Intervention terminée" }
        // After completion the widget returns to its ready circle with no further input.
        until(10) { shown(widget, R.id.widget_alert_circle) }
    }

    /**
     * A tap on a second widget during the first one's countdown joins that send, and a tap on a
     * third widget just after the send starts a new one.
     */
    @Test
    fun aStartFromAnotherWidgetDuringACountdownOrJustAfterASendStillSendsItsAlert() {
        backend.signIn()
        backend.answer("alert.php", """{"success":true,"data":{"alert_id":7,"status":"lancé","coordinates":{"latitude":0.0,"longitude":0.0}}}""")
        val (first, second, third) = List(3) { addWidget(JaldaDorMediumWidgetProvider::class.java, R.layout.widget_alert_guard_medium) }

        tap(first, R.id.widget_main_container)
        runServices()
        // Second tap while the first countdown is still running.
        tap(second, R.id.widget_main_container)
        runServices()
        until(15) { shown(second, R.id.widget_status_layout) }
        // One alert for the two taps made within one countdown.
        assertEquals(1, backend.bodies("alert.php").size)

        // Half a second after that send, a tap on the third widget must start a new send rather
        // than be absorbed into the finished one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        tap(third, R.id.widget_main_container)
        runServices()
        until(15) { backend.bodies("alert.php").size == 2 }
    }

    /**
     * The countdown area is the cancel target; after a cancel nothing is posted and the widget is
     * ready again.
     */
    @Test
    fun aCancelDuringTheCountdownSendsNothingAndReturnsToReady() {
        backend.signIn()
        val widget = addWidget(JaldaDorLargeWidgetProvider::class.java, R.layout.widget_alert_guard_large)

        tap(widget, R.id.widget_main_container)
        runServices()
        assertTrue(shown(widget, R.id.widget_countdown_layout))

        tap(widget, R.id.widget_countdown_layout)
        runServices()
        assertTrue(shown(widget, R.id.widget_alert_circle))
        // Five seconds of looper time and one of real time, well past the 3 s countdown, and still
        // nothing is posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        Thread.sleep(1000)
        assertTrue(backend.bodies("alert.php").isEmpty())
        assertTrue(shown(widget, R.id.widget_alert_circle))
    }
}
