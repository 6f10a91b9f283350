/*
 * Keeps the app's selected theme in a single process-wide instance, exposes it as a StateFlow and
 * stores it in the "theme_prefs" SharedPreferences. Construction loads the saved value, or SYSTEM,
 * into the flow. setTheme updates the flow first and then writes the theme's value string back.
 */
package net.jaldador.app.services

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.jaldador.app.models.AppTheme

class ThemeService private constructor(private val context: Context) {
    
    companion object {
        @Volatile
        private var INSTANCE: ThemeService? = null
        
        fun getInstance(context: Context): ThemeService {
            // Double-checked locking on the @Volatile field creates exactly one instance. It keeps
            // the application context so that no Activity is held.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ThemeService(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    private val sharedPrefs: SharedPreferences = context.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE)
    private val themePrefKey = "app_theme"
    
    /**
     * Starts as SYSTEM; the init block replaces it with the stored theme before getInstance
     * returns.
     */
    private val _currentTheme = MutableStateFlow(AppTheme.SYSTEM)
    val currentTheme: StateFlow<AppTheme> = _currentTheme.asStateFlow()
    
    init {
        loadTheme()
    }
    
    fun setTheme(theme: AppTheme) {
        // Collectors see the new theme at once, while apply() writes it to disk in the background.
        _currentTheme.value = theme
        saveTheme()
        
        android.util.Log.d("ThemeService", "🎨 Thème changé vers: ${theme.getDisplayName()}")
    }
    
    private fun saveTheme() {
        sharedPrefs.edit()
            .putString(themePrefKey, _currentTheme.value.value)
            .apply()
    }
    
    private fun loadTheme() {
        val savedTheme = sharedPrefs.getString(themePrefKey, null)
        // With nothing saved the theme is SYSTEM; a saved string is mapped back through
        // AppTheme.fromString.
        val theme = if (savedTheme != null) {
            AppTheme.fromString(savedTheme)
        } else {
            AppTheme.SYSTEM
        }
        
        _currentTheme.value = theme
        android.util.Log.d("ThemeService", "🎨 Thème chargé: ${theme.getDisplayName()}")
    }
}
