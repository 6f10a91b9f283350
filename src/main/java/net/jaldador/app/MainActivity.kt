/*
 * Starts the app by drawing edge-to-edge and rendering MainScreen inside a MaterialTheme. The
 * theme's light or dark colour scheme follows the AppTheme that ThemeService publishes. That value
 * is collected as lifecycle-aware state, so a theme change recolours the whole tree on the next
 * recomposition.
 */
package net.jaldador.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.jaldador.app.models.AppTheme
import net.jaldador.app.services.ThemeService
import net.jaldador.app.ui.screens.MainScreen

/**
 * Activité de lancement : MainScreen dans le thème choisi (ThemeService), de bord à bord puisque
 * JaldaDorHeader passe sous la barre d'état
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Looked up once per onCreate, outside setContent, so recomposition reuses the same
        // service instead of fetching it again.
        val themeService = ThemeService.getInstance(this)
        setContent {
            val theme by themeService.currentTheme.collectAsStateWithLifecycle()
            val dark = when (theme) {
                // SYSTEM defers to the device setting, which Compose reads from the current
                // configuration.
                AppTheme.SYSTEM -> isSystemInDarkTheme()
                AppTheme.LIGHT -> false
                AppTheme.DARK -> true
            }
            MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
                MainScreen()
            }
        }
    }
}
