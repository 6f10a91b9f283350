/*
 * Lists location states that mix permission outcomes (not determined, the authorized kinds,
 * denied, coarse only) with the progress of a fix (loading, searching, available, failed). Each
 * state maps to a display label with an emoji through description.
 */
package net.jaldador.app.services

/**
 * État de la localisation
 */
enum class LocationStatus {
    NOT_DETERMINED,
    AUTHORIZED,
    AUTHORIZED_WHEN_IN_USE,
    AUTHORIZED_ALWAYS,
    DENIED,
    LOADING,
    SEARCHING,
    AVAILABLE,
    FAILED,
    COARSE_ONLY;               // Localisation approximative
    
    /**
     * The when covers every constant with no else branch, so adding a constant requires adding its
     * label.
     */
    val description: String
        get() = when (this) {
            NOT_DETERMINED -> "⏳ Non déterminé"
            AUTHORIZED -> "✅ Autorisé"
            AUTHORIZED_WHEN_IN_USE -> "📍 Autorisé pendant l'utilisation"
            AUTHORIZED_ALWAYS -> "✅ Autorisé tout le temps"
            DENIED -> "❌ Refusé"
            LOADING -> "🔄 Chargement"
            SEARCHING -> "🔍 Localisation en cours"
            AVAILABLE -> "📍 Disponible"
            FAILED -> "💥 Erreur"
            COARSE_ONLY -> "📉 Localisation approximative"
        }
}
