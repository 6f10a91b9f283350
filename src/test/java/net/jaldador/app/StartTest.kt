/*
 * Covers the login screen under Robolectric: what a first start shows, a successful login with its
 * restoration on a later start, and a refused password. BackendRule answers auth.php, and each
 * test launches MainActivity and finds the Compose fields and button by their label texts.
 */
package net.jaldador.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val backend = BackendRule()

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun signIn(identifiant: String, password: String) {
        compose.onNodeWithText("Identifiant").performTextInput(identifiant)
        compose.onNodeWithText("Mot de passe").performTextInput(password)
        compose.onNodeWithText("Se connecter").performClick()
    }

    /**
     * Exact text match within 10 s, unlike shows(), which accepts substrings.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startOpensTheLoginScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Connexion").assertIsDisplayed()
            compose.onNodeWithText("Se connecter").assertIsDisplayed()
        }
    }

    @Test
    fun goodLoginReachesTheTabsAndTheNextStartRestoresIt() {
        // Without this answer auth.php would return 404.
        backend.login()
        ActivityScenario.launch(MainActivity::class.java).use {
            signIn("marie", "secret")
            waitForText("Mon compte")
            compose.onNodeWithText("Alertes").assertIsDisplayed()
        }
        // Read after the activity is closed; single() proves one login request only.
        val sent = backend.bodies("auth.php").single()
        assertEquals("marie", sent["identifiant"].asString)
        assertEquals("secret", sent["motdepasse"].asString)

        // Forgets the services as a new process would, so the second launch can reach the tabs
        // only through the session saved by the first.
        BackendRule.resetServices()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Mon compte")
            // The login screen is never shown on the restored start.
            compose.onNodeWithText("Connexion").assertDoesNotExist()
        }
    }

    @Test
    fun wrongPasswordShowsTheRefusal() {
        // A 401 carrying success false and a message; the screen must show that message behind the
        // cross mark and stay on Connexion.
        backend.answer("auth.php", """{"success":false,"message":"Identifiant ou mot de passe incorrect"}""", 401)
        ActivityScenario.launch(MainActivity::class.java).use {
            signIn("marie", "faux")
            waitForText("❌ Identifiant ou mot de passe incorrect")
            compose.onNodeWithText("Connexion").assertIsDisplayed()
        }
    }
}
