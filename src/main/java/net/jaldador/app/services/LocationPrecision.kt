package net.jaldador.app.services

/**
 * Précision de localisation disponible
 */
enum class LocationPrecision {
    /**
     * Level of location access granted, from exact down to none.
     */
    PRECISE,        // Localisation précise autorisée
    APPROXIMATE,    // Localisation approximative
    NONE           // Pas de localisation
}
