package net.jaldador.app.ui.screens

internal enum class AlertType {
    ERROR,              // Erreur générale
    LOCATION_REQUIRED,  // GPS requis
    /**
     * Informational location notice, unlike LOCATION_REQUIRED.
     */
    LOCATION_INFO,
    NETWORK_REQUIRED,   // Réseau requis
    SUBSCRIPTION_REQUIRED; // Abonnement requis
}
