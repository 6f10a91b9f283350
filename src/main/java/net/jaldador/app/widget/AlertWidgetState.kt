package net.jaldador.app.widget

/**
 * États possibles du widget d'alerte
 * Permet de gérer l'affichage dynamique selon l'état de l'alerte
 */
sealed class AlertWidgetState {

    /**
     * État par défaut: prêt à envoyer une alerte
     */
    object Ready : AlertWidgetState()

    /**
     * Décompte avant envoi (countdown)
     * @param secondsRemaining Nombre de secondes restantes avant l'envoi
     */
    data class Countdown(val secondsRemaining: Int) : AlertWidgetState()

    /**
     * Envoi de l'alerte en cours
     */
    object Sending : AlertWidgetState()

    /**
     * Alerte active / en attente de réponse
     * @param status Statut de l'alerte
     * @param statusLabel Label affiché dans le widget
     * @param statusDescription Description détaillée du statut
     * @param statusColor Couleur du statut
     * @param timeAgo Texte indiquant depuis quand
     * @param alertId ID de l'alerte en cours
     */
    data class AlertActive(
        val status: String,
        val statusLabel: String,
        val statusDescription: String,
        val statusColor: String,
        val timeAgo: String,
        val alertId: String
    ) : AlertWidgetState()

    /**
     * Alerte terminée
     * @param statusLabel Label du statut final
     * @param completionTime Texte indiquant la fin de l'alerte
     */
    data class AlertCompleted(
        val statusLabel: String,
        val completionTime: String
    ) : AlertWidgetState()

    /**
     * Erreur lors de l'envoi
     * @param message Message d'erreur à afficher
     */
    data class Error(val message: String) : AlertWidgetState()

    /**
     * Fonction désactivée
     * @param reason Raison de la désactivation
     */
    data class Disabled(val reason: String) : AlertWidgetState()
}
