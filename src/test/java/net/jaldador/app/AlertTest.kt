/*
 * Drives the alert flow of the main screen under Robolectric, with BackendRule answering each PHP
 * endpoint and keeping every body the app posts. Each test starts signed in with both location
 * permissions granted, then launches MainActivity itself. From there the test works three levers:
 * the endpoint answers it swaps on the backend, GPS fixes simulated on the shadowed
 * LocationManager, and the clocks that advanceUntil runs. Assertions read either the request
 * bodies the backend recorded or texts in the Compose tree.
 */
package net.jaldador.app

import android.Manifest
import android.app.Application
import android.location.Location
import android.net.ConnectivityManager
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(AndroidJUnit4::class)
class AlertTest {
    @get:Rule
    val backend = BackendRule()

    /**
     * Empty rule, because each test launches MainActivity itself through ActivityScenario and the
     * rule then reaches its content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun signedInWithLocation() {
        // Granted before any activity launches, so each test's app starts with location access
        // already in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Logs in through AuthService against the backend, so each launch opens on the signed-in
        // tabs rather than the login screen.
        backend.signIn()
    }

    /**
     * check_alert_status.php answer for alert 42 in the given status; date_creation is the current
     * time as yyyy-MM-dd HH:mm:ss in the default locale, so the card's relative time starts near
     * zero.
     */
    private fun alertJson(status: String, latitude: Double = 48.8566, longitude: Double = 2.3522) =
        """{"success":true,"data":{"has_alert":true,"alert":{"id":"42","status":"$status",
        "date_creation":"${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}",
        "coordinates":{"latitude":$latitude,"longitude":$longitude}}}}"""

    /**
     * alert.php answer that echoes the given coordinates under alert id 42, the id later location
     * updates must carry.
     */
    private fun sentAlert(latitude: Double, longitude: Double) =
        """{"success":true,"data":{"alert_id":42,"status":"lancé","coordinates":{"latitude":$latitude,"longitude":$longitude}}}"""

    private fun feedFix(latitude: Double, longitude: Double) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            // 10 m accuracy and the current time, so the fix reads as a fresh device position.
            accuracy = 10f
            time = System.currentTimeMillis()
        })
    }

    /** The status card's relative time ("À l'instant", "Il y a 6s"). */
    private fun cardTime() = compose.onAllNodes(hasText("Il y a", substring = true) or hasText("À l'instant"))
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }

    private fun pressAlert() {
        // Either greeting may be shown, so both are accepted; the wait keeps the press from
        // landing before the tabs are loaded.
        compose.waitUntil(10_000) { compose.shows("Bonjour Marie") || compose.shows("Bonsoir Marie") }
        compose.onNodeWithText("ALERTE").performClick()
    }

    /**
     * The location badge opens its explanation dialog, and a lost network shows the offline badge,
     * whose tap opens its own dialog.
     */
    @Test
    fun theAlertsTabGreetsAndItsBadgesOpenTheirDialogs() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { compose.shows("Marie") }
            compose.onNodeWithText("Localisation en cours").performClick()
            advanceUntil(5) { compose.shows("Pourquoi la localisation ?") }
            compose.onNodeWithText("OK").performClick()

            val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
            // Reports loss to every registered callback, as the system would when the connection
            // drops.
            connectivity.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
            advanceUntil(5) { compose.shows("Pas de connexion") }
            compose.onNodeWithText("Pas de connexion").performClick()
            advanceUntil(5) { compose.shows("Vérifiez votre connexion internet.") }
        }
    }

    /**
     * The alert.php answer is set before launch; the press starts a send that needs a position, so
     * fixes are fed until a request reaches the backend.
     */
    @Test
    fun pressingTheButtonWithAFreshFixSendsItsCoordinatesAndShowsTheCard() {
        backend.answer("alert.php", sentAlert(48.8566, 2.3522))
        ActivityScenario.launch(MainActivity::class.java).use {
            pressAlert()
            // A fix is fed on every round, not once, so the send flow gets one whenever it starts
            // listening.
            advanceUntil(30, step = { feedFix(48.8566, 2.3522) }) { backend.bodies("alert.php").isNotEmpty() }
            // Until here the status endpoint answers BackendRule's default of no alert; from now
            // on it reports the alert just created.
            backend.answer("check_alert_status.php", alertJson("lancé"))

            // single() also proves that the repeated fixes produced exactly one alert.
            val sent = backend.bodies("alert.php").single()
            assertEquals(48.8566, sent["latitude"].asDouble, 1e-6)
            assertEquals(2.3522, sent["longitude"].asDouble, 1e-6)
            // Both texts are needed: the send confirmation, and the status card fed by polling.
            advanceUntil(10) { compose.shows("Alerte envoyée") && compose.shows("Alerte lancée") }
        }
    }

    /**
     * A status poll that finds an alert makes the button refuse a second one; the card then
     * follows each server status, and polling stops at completion.
     */
    @Test
    fun anAlertInProgressRefusesASecondOneAndFollowsTheServerUntilItEnds() {
        // Set before launch so the very first status poll already finds an alert in progress.
        backend.answer("check_alert_status.php", alertJson("lancé"))
        ActivityScenario.launch(MainActivity::class.java).use {
            advanceUntil(10) { compose.shows("Alerte lancée") }
            pressAlert()
            advanceUntil(5) { compose.shows("Une alerte est déjà en cours") }
            // The refused press posted nothing to alert.php.
            assertTrue(backend.bodies("alert.php").isEmpty())
            compose.onNodeWithText("OK").performClick()

            // Each new answer must be picked up by the running poll within 15 s.
            backend.answer("check_alert_status.php", alertJson("en_cours"))
            advanceUntil(15) { compose.shows("Secours en route") }
            backend.answer("check_alert_status.php", alertJson("terminé"))
            advanceUntil(15) { compose.shows("Intervention terminée") }

            // Request count frozen at completion; after 6 s of real time (status polling runs on
            // real time) no further check may have arrived.
            val checks = backend.bodies("check_alert_status.php").size
            val timeAtCompletion = cardTime()
            Thread.sleep(6_000)
            assertEquals("polling stops once the alert is completed", checks, backend.bodies("check_alert_status.php").size)
            // Without any poll, the card's relative time must still move on as the compose clock
            // advances.
            advanceUntil(10, step = { compose.mainClock.advanceTimeBy(1_000) }) { cardTime() != timeAtCompletion }
        }
    }

    /**
     * An alert posted without a fix goes out with 0.0, 0.0, and the first fix that arrives later
     * is sent to update_alert_location.php for that alert.
     */
    @Test
    fun anAlertSentWithoutAFixGetsItsPositionLater() {
        backend.answer("alert.php", sentAlert(0.0, 0.0))
        backend.answer("update_alert_location.php", """{"success":true,"message":"Position mise à jour"}""")
        ActivityScenario.launch(MainActivity::class.java).use {
            pressAlert()
            // No fix is fed, so the send must give up waiting for one and post anyway.
            advanceUntil(30) { backend.bodies("alert.php").isNotEmpty() }
            // Zero delta: the latitude must be exactly 0.0.
            assertEquals(0.0, backend.bodies("alert.php").single()["latitude"].asDouble, 0.0)

            // Fixes start only now, after the alert exists.
            advanceUntil(25, step = { feedFix(43.2965, 5.3698) }) { backend.bodies("update_alert_location.php").isNotEmpty() }
            val update = backend.bodies("update_alert_location.php").first()
            // Compared as a string, although alert.php answered the id as the number 42.
            assertEquals("42", update["alert_id"].asString)
            assertEquals(43.2965, update["latitude"].asDouble, 1e-6)
        }
    }
}
