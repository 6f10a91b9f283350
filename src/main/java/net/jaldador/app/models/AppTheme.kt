/*
 * Lists the selectable themes, each with its stored string, French display name and icon name.
 */
package net.jaldador.app.models

enum class AppTheme(val value: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark");
    
    companion object {
        fun fromString(value: String): AppTheme {
            // Any unrecognised stored value maps to SYSTEM.
            return values().find { it.value == value } ?: SYSTEM
        }
    }
    
    fun getDisplayName(): String {
        // The when covers every constant without an else, so adding a theme requires a new case
        // here and in getIcon.
        return when (this) {
            SYSTEM -> "Automatique"
            LIGHT -> "Clair"
            DARK -> "Sombre"
        }
    }
    
    fun getIcon(): String {
        return when (this) {
            SYSTEM -> "circle_half_filled"
            LIGHT -> "wb_sunny"
            DARK -> "nights_stay"
        }
    }
}
