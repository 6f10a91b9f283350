/*
 * Lists the reminder frequencies with the hour spacing of each, and maps stored names back to
 * them, defaulting to DISABLED.
 */
package net.jaldador.app.models

// ============================================================================
//  FREQUENCE DE NOTIFICATIONS
// ============================================================================

/**
 * Fréquence des notifications quotidiennes
 */
enum class ReminderFrequency(val displayName: String, val intervalHours: Long) {
    DISABLED("Désactivé", 0L),
    DAILY("Quotidien", 24L),
    THREE_TIMES_WEEKLY("3 fois par semaine", 48L),
    WEEKLY("Hebdomadaire", 168L);

    companion object {
        fun fromString(name: String): ReminderFrequency {
            // The match is exact and case-sensitive on the constant name, so callers uppercase
            // first: "daily" gives DAILY, which is 24 hours.
            return values().find { it.name == name } ?: DISABLED
        }
    }
}
