/*
 * JVM UI tests of the account tab and what it drives: the subscription badge and alert button,
 * refreshed user data, dark-theme persistence, the portal link, logout, notification settings and
 * the hidden debug screen. Each test scripts backend answers through BackendRule, signs in,
 * launches MainActivity with ActivityScenario and drives the Compose tree through a compose rule
 * with no activity of its own. Once the scenario closes, several tests check the request bodies
 * the backend recorded. Others call BackendRule.resetServices and read a setting back through the
 * service to show it was stored.
 */
package net.jaldador.app

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.jaldador.app.models.AppTheme
import net.jaldador.app.models.ReminderFrequency
import net.jaldador.app.services.AuthService
import net.jaldador.app.services.NotificationManagerService
import net.jaldador.app.services.ThemeService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric shadows are used below to read started activities, posted notifications and the
 * clipboard.
 */
@RunWith(AndroidJUnit4::class)
class AccountTest {
    /**
     * Holds the scripted answers and the recorded request bodies that the assertions after each
     * scenario inspect.
     */
    @get:Rule
    val backend = BackendRule()

    /**
     * An empty rule creates no activity, so each test launches MainActivity itself and the rule
     * finds that activity's Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Used for the shadow lookups and for the service getInstance calls in the final assertions.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Waits up to ten seconds for the tab label and then for "Thème sombre", which is used as the
     * sign that the account tab is showing.
     */
    private fun openAccountTab() {
        compose.waitUntil(10_000) { compose.shows("Mon compte") }
        compose.onNodeWithText("Mon compte").performClick()
        compose.waitUntil(10_000) { compose.shows("Thème sombre") }
    }

    /** Clicks the text, scrolled into view first where it lies in a scrolling list (the account tab). */
    private fun click(text: String) {
        // Clicks the text, scrolling it into view first when it sits in a scrolling list.
        val node = compose.onNodeWithText(text)
        // performScrollTo throws when the node has no scrollable ancestor; ignoring that failure
        // lets one helper click both scrolled and fixed text.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * Reads the colour the text was actually laid out with, taken from the GetTextLayoutResult
     * semantics action, so it reflects the active colour scheme.
     */
    private fun textColor(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        // The action fills the list; the !! fails the test if the node exposes no text layout
        // action.
        compose.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.first().layoutInput.style.color
    }

    @Test
    fun aValidOrInvalidSubscriptionDrivesTheBadgeTheButtonAndTheCard() {
        // Set before signIn so that the very first subscription check already sees an invalid
        // subscription.
        backend.subscription(valid = false)
        backend.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            advanceUntil(10) { compose.shows("Pas d'abonnement") }
            // Without a subscription the alert button must be disabled, not merely hidden.
            compose.onNodeWithText("ALERTE").assertIsNotEnabled()
            click("Pas d'abonnement")
            advanceUntil(5) { compose.shows("Abonnement requis") }
            click("Annuler")
            openAccountTab()
            advanceUntil(10) { compose.shows("Abonnement: Aucun abonnement") && compose.shows("Statut: expiré") }
            // The hotline entry only appears for a valid subscription.
            assertFalse(compose.shows("HOTLINE"))

            // The backend answer changes mid-test; switching to the Alertes tab and waiting lets
            // the app re-check and drop the badge.
            backend.subscription(valid = true, days = 5)
            compose.onNodeWithText("Alertes").performClick()
            advanceUntil(10) { !compose.shows("Pas d'abonnement") }
            compose.onNodeWithText("ALERTE").assertIsEnabled()
            openAccountTab()
            advanceUntil(10) { compose.shows("Abonnement: Premium") && compose.shows("5 jour(s) restant(s)") }
            click("HOTLINE")
            // nextStartedActivity returns the recorded start, showing that tapping the hotline
            // launched a view intent.
            assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        }
        // Every subscription check, not just the first, must carry the signed-in identifiant.
        assertTrue(backend.bodies("check_subscription_by_id.php").all { it["identifiant"].asString == "marie" })
    }

    @Test
    fun aTapOnTheSelectedAccountTabShowsRefreshedUserData() {
        backend.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            openAccountTab()
            compose.onNodeWithText("Marie Dupont").assertExists()
            // The answers are replaced only after the first load, so the new first name can appear
            // only through the refresh the second tap triggers.
            backend.answer("user_data.php", """{"success":true,"data":{"user":{"id":1,"identifiant":"marie",
                "nom":"Dupont","prenom":"Marianne","email":"marie@example.org"},"abonnement":null}}""")
            backend.subscription(valid = true, prenom = "Marianne")
            // Tapping the tab that is already selected is the action under test.
            compose.onNodeWithText("Mon compte").performClick()
            advanceUntil(10) { compose.shows("Marianne Dupont") }
        }
        // The last user-data request must carry the session token.
        assertEquals("tok-123", backend.bodies("user_data.php").last()["token"].asString)
    }

    @Test
    fun theDarkThemeSwitchRecoloursTheAppAndIsKept() {
        backend.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            openAccountTab()
            val light = textColor("Thème sombre")
            // onNode requires exactly one match, so this assumes the theme switch is the only
            // toggleable node on the tab.
            compose.onNode(androidx.compose.ui.test.isToggleable()).performClick()
            compose.waitForIdle()
            // The switch's label is drawn in onBackground, which is lighter in the dark scheme, so
            // its summed channels must rise.
            assertTrue("onBackground turns light in the dark scheme", textColor("Thème sombre").luminance() > light.luminance())
        }
        // Runs after the activity closed, so the DARK value read back must come from what
        // ThemeService stored.
        BackendRule.resetServices()
        assertEquals(AppTheme.DARK, ThemeService.getInstance(app).currentTheme.value)
    }

    /**
     * A plain sum of the three channels, enough to tell lighter from darker; for example white
     * gives 3 and black gives 0.
     */
    private fun Color.luminance() = red + green + blue

    @Test
    fun aPortalLinkOpensACustomTabCarryingTokenAndIdentifiant() {
        backend.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            openAccountTab()
            click("Gérer mon abonnement")
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            // The opened address must carry both the session token and the identifiant as query
            // parameters.
            assertEquals("https://portal.example/m2/abonnement/?token=tok-123&identifiant=marie", opened.dataString)
        }
    }

    @Test
    fun logoutAsksThenClearsTheSessionAndShowsTheLoginScreen() {
        backend.answer("logout.php", """{"error":false,"message":"Déconnexion réussie"}""")
        backend.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            openAccountTab()
            click("Déconnexion")
            advanceUntil(5) { compose.shows("Êtes-vous sûr") }
            // Assumes at least three nodes read "Déconnexion" once the dialog is open, and that
            // the third in tree order is the dialog's confirm button.
            compose.onAllNodesWithText("Déconnexion")[2].performClick()
            advanceUntil(10) { compose.shows("Se connecter") }
        }
        // single fails if logout sent no request or more than one.
        assertEquals("tok-123", backend.bodies("logout.php").single()["token"].asString)
        // After logout no token may remain locally.
        assertNull(AuthService.getInstance(app).getCurrentToken())
    }

    @Test
    fun notificationSettingsActAndStaySetThenBackReturnsToTheAccountTab() {
        backend.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            openAccountTab()
            click("Notifications")
            // Weekly is chosen here and read back from the service after the reset at the end.
            click("Hebdomadaire")
            click("Envoyer une notification de test")
            compose.onNodeWithContentDescription("Retour").performClick()
            compose.waitUntil(5_000) { compose.shows("Thème sombre") }
        }
        // The test button must have posted at least one notification through the system
        // notification manager.
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.isNotEmpty())
        BackendRule.resetServices()
        assertEquals(ReminderFrequency.WEEKLY, NotificationManagerService.getInstance(app).dailySafetyTipFrequency.value)
    }

    @Test
    fun tenQuickTapsOpenTheDebugScreenWhoseCopyFillsTheClipboard() {
        // Without a valid subscription the user keeps no local one, and the status has no restriction
        backend.subscription(valid = false)
        backend.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            openAccountTab()
            // Ten taps on the already selected tab label open the debug screen.
            repeat(10) { compose.onNodeWithText("Mon compte").performClick() }
            compose.waitUntil(5_000) { compose.shows("Debug JaldaDor") }
            click("👤 Utilisateur")
            click("💳 Abonnement")
            advanceUntil(5) { compose.shows("Identifiant") && compose.shows("Peut envoyer alertes") }
            // The user section must still show the signed-in user even though the invalid
            // subscription leaves no local one.
            assertFalse("a user without a local subscription is still a user", compose.shows("Aucun utilisateur connecté"))
            assertFalse("a status without restriction is loaded", compose.shows("Abonnement non chargé"))
            compose.onNodeWithContentDescription("Copier").performClick()
            // The !! fails the test if the copy action put nothing on the clipboard.
            val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
            assertTrue(copied.contains("=== JALDADOR DEBUG INFO ==="))
            // The debug text shows the token followed by asterisks rather than the token alone.
            assertTrue(copied.contains("Token: tok-123****"))
            compose.onNodeWithContentDescription("Retour").performClick()
            compose.waitUntil(5_000) { compose.shows("Thème sombre") }
        }
    }
}
