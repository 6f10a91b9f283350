package net.jaldador.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Not a test: the README's start command. Starts the app under Robolectric, its host here
 * (MainActivity through the launcher intent), against the API that -Djaldador.api.url names, and
 * prints the texts its screen shows. With -Djaldador.login=identifiant:motdepasse it also signs in
 * and prints the screen that follows.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    // Le journal HTTP d'OkHttp noierait l'écran imprimé (gardé ici : le Logger n'est tenu que faiblement)
    private val okHttpLog = java.util.logging.Logger.getLogger("okhttp3.OkHttpClient")

    private fun printScreen(title: String) {
        compose.waitForIdle()
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        println("===== $title =====")
        texts.forEach { println("  $it") }
    }

    @Test
    fun start() {
        okHttpLog.level = java.util.logging.Level.WARNING
        val context = ApplicationProvider.getApplicationContext<Context>()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launcher).use {
            printScreen("Premier écran")
            val login = System.getProperty("jaldador.login") ?: return
            compose.onNodeWithText("Identifiant").performTextInput(login.substringBefore(':'))
            compose.onNodeWithText("Mot de passe").performTextInput(login.substringAfter(':'))
            compose.onNodeWithText("Se connecter").performClick()
            runCatching {
                compose.waitUntil(10_000) { compose.onAllNodesWithText("Mon compte").fetchSemanticsNodes().isNotEmpty() }
                // Laisse le temps à la vérification d'abonnement de répondre
                Thread.sleep(1500)
            }
            printScreen("Après connexion")
        }
    }
}
