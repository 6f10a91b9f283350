/*
 * Stands in for the app's server in tests: a MockWebServer whose URL goes into the system property
 * named by AppConfig.API_BASE_URL_PROPERTY, a map of canned answers keyed by the last path
 * segment, and a list of every JSON body received. before() clears the service singletons,
 * installs the dispatcher, starts the server and seeds answers for alert status and subscription;
 * after() clears the singletons again, shuts the server down and removes the property. Tests call
 * answer() to set or replace a response at any time and bodies() to read what the app sent. The
 * shared wait helpers live here too.
 */
package net.jaldador.app

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import java.time.Duration
import com.google.gson.JsonParser
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import net.jaldador.app.config.AppConfig
import net.jaldador.app.services.APIService
import net.jaldador.app.services.AlertStatusService
import net.jaldador.app.services.AuthService
import net.jaldador.app.services.LocationService
import net.jaldador.app.services.NetworkService
import net.jaldador.app.services.NotificationManagerService
import net.jaldador.app.services.SubscriptionService
import net.jaldador.app.services.ThemeService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * In-test backend: a MockWebServer reached through the app's API URL setting, answering each
 * endpoint with what the test sets and keeping every request body. It also drops the services'
 * singletons around each test, as a new process would.
 */
class BackendRule : ExternalResource() {
    private val server = MockWebServer()
    /**
     * Concurrent because the dispatcher reads it on the server's thread while the test writes it.
     */
    private val answers = ConcurrentHashMap<String, MockResponse>()
    /**
     * (endpoint, body) pairs in arrival order; copy-on-write so the test can read while the server
     * thread appends.
     */
    private val requests = CopyOnWriteArrayList<Pair<String, JsonObject>>()

    override fun before() {
        // Reset first, so no service left by an earlier test is reused in this one.
        resetServices()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Only the last segment selects the answer, so /m2/api/alert.php maps to
                // alert.php.
                val endpoint = request.path!!.substringAfterLast('/')
                // An empty body is recorded as {}; any other body must parse as a JSON object.
                requests += endpoint to JsonParser.parseString(request.body.readUtf8().ifEmpty { "{}" }).asJsonObject
                // An endpoint with no answer set gets a 404.
                return answers[endpoint] ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // Set after start(), since the URL carries the port the server took then.
        System.setProperty(AppConfig.API_BASE_URL_PROPERTY, server.url("/m2/api/").toString())
        // Defaults of no alert in progress and a valid subscription, so a signed-in app starts
        // idle; tests override them with answer().
        answer("check_alert_status.php", """{"success":true,"data":{"has_alert":false}}""")
        subscription(valid = true)
    }

    override fun after() {
        resetServices()
        server.shutdown()
        System.clearProperty(AppConfig.API_BASE_URL_PROPERTY)
    }

    fun answer(endpoint: String, json: String, code: Int = 200, delayMillis: Long = 0) {
        // Replaces any earlier answer for the endpoint; the headers delay holds the app's call
        // pending for that long.
        answers[endpoint] = MockResponse().setResponseCode(code).setBody(json).setHeadersDelay(delayMillis, TimeUnit.MILLISECONDS)
    }

    /** A signed-in session, as a login against this backend leaves it. */
    fun signIn() {
        // The auth answer must be in place before the login call reaches the server.
        login()
        // runBlocking waits for the login to finish, so the session exists before the test
        // launches anything.
        runBlocking { AuthService.getInstance(ApplicationProvider.getApplicationContext()).login("marie", "secret") }
    }

    /**
     * Keeps arrival order; empty when nothing was sent to that endpoint.
     */
    fun bodies(endpoint: String): List<JsonObject> = requests.filter { it.first == endpoint }.map { it.second }

    fun login() = answer(
        "auth.php",
        """{"success":true,"data":{"token":"tok-123","user":{"id":1,"identifiant":"marie","nom":"Dupont",
        "prenom":"Marie","email":"marie@example.org","type":"particulier"},
        "abonnement":{"type":"premium","valide":true,"statut":"actif","expiration":"2027-12-31"}}}"""
    )

    /**
     * valid sets status, valid, both permissions, status_category and user_message together, so
     * the app sees one consistent subscription; days_remaining is written as given, not derived
     * from expiration.
     */
    fun subscription(valid: Boolean, expiration: String = "2027-12-31", days: Int = 300, prenom: String = "Marie") = answer(
        "check_subscription_by_id.php",
        """{"error":false,"data":{"user":{"id":1,"identifiant":"marie","nom":"Dupont","prenom":"$prenom",
        "email":"marie@example.org","status":"actif","type":"particulier"},
        "subscription":{"type":"premium","status":"${if (valid) "actif" else "expiré"}","valid":$valid,
        "expiration_date":"$expiration","days_remaining":$days,"coverage":"","coverage_description":""},
        "permissions":{"can_send_alerts":$valid,"can_access_services":$valid,"alert_restriction":null},
        "status_category":"${if (valid) "active" else "subscription_invalid"}",
        "user_message":"${if (valid) "Abonnement actif" else "Aucun abonnement actif"}"}}"""
    )

    companion object {
        /**
         * Stops what the services left running and forgets them, as a new process would: their
         * coroutines would otherwise reach Robolectric's torn-down application in a later test.
         */
        fun resetServices() {
            // Each listed class must hold its singleton in a static INSTANCE field, or
            // getDeclaredField throws; a serviceScope field is optional.
            for (type in listOf(APIService::class.java, AuthService::class.java, AlertStatusService::class.java,
                    LocationService::class.java, NetworkService::class.java, NotificationManagerService::class.java,
                    SubscriptionService::class.java, ThemeService::class.java)) {
                val field = type.getDeclaredField("INSTANCE").apply { isAccessible = true }
                val service = field.get(null)
                (service as? NetworkService)?.stopMonitoring()
                // Without a serviceScope field, or with no instance, the nullable cast leaves
                // nothing to cancel.
                val scope = type.declaredFields.find { it.name == "serviceScope" }?.apply { isAccessible = true }
                (service?.let { scope?.get(it) } as CoroutineScope?)?.cancel()
                // Nulling INSTANCE makes the next getInstance build a new service.
                field.set(null, null)
            }
        }
    }
}

/**
 * Substring match, so a name also matches the greeting that contains it.
 */
fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/**
 * Waits up to [seconds] of real time for the condition, running the main looper's clock on
 * meanwhile (the send flow waits on that clock, the status polling on real time).
 */
fun advanceUntil(seconds: Int, step: () -> Unit = {}, condition: () -> Boolean) {
    // Ten rounds per requested second, each advancing the looper clock by 250 ms and sleeping 100
    // ms; advanceUntil(5) thus allows 50 rounds, 12.5 s of looper time and about 5 s of real time
    // plus the cost of each step.
    repeat(seconds * 10) {
        // Checked before step, so a condition that already holds runs no step.
        if (condition()) return
        step()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        Thread.sleep(100)
    }
    // One last check after the final round; the message gives the seconds allowed.
    assertTrue("condition not reached in ${seconds}s", condition())
}
