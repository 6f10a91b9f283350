package net.jaldador.app.widget

/**
 * Extension functions pour le widget
 */

/**
 * Détermine si le widget doit afficher les controls d'action
 */
fun AlertWidgetState.isInteractive(): Boolean = when (this) {
    is AlertWidgetState.Ready -> true
    is AlertWidgetState.Countdown -> true
    is AlertWidgetState.Error -> true
    else -> false
}

/**
 * Détermine si le widget doit être tenu à jour régulièrement
 */
fun AlertWidgetState.requiresPeriodicUpdate(): Boolean = when (this) {
    is AlertWidgetState.AlertActive -> true
    is AlertWidgetState.Sending -> true
    else -> false
}

/**
 * Retourne le titre d'affichage (identique pour tous les états)
 */
fun AlertWidgetState.getDisplayTitle(): String = when (this) {
    is AlertWidgetState.Ready -> "LANCER UNE"
    is AlertWidgetState.Countdown -> "LANCER UNE"
    is AlertWidgetState.Sending -> "LANCER UNE"
    is AlertWidgetState.AlertActive -> "LANCER UNE"
    is AlertWidgetState.AlertCompleted -> "LANCER UNE"
    is AlertWidgetState.Error -> "LANCER UNE"
    is AlertWidgetState.Disabled -> "LANCER UNE"
}

/**
 * Retourne le texte principal en fonction de l'état
 */
fun AlertWidgetState.getDisplayText(): String = when (this) {
    is AlertWidgetState.Ready -> "ALERTE"
    is AlertWidgetState.Countdown -> "Envoi dans ${this.secondsRemaining}s"
    is AlertWidgetState.Sending -> "Envoi en cours..."
    is AlertWidgetState.AlertActive -> this.statusLabel
    is AlertWidgetState.AlertCompleted -> this.statusLabel
    is AlertWidgetState.Error -> "Erreur"
    is AlertWidgetState.Disabled -> "Indisponible"
}

/**
 * Retourne le texte secondaire (optionnel) en fonction de l'état
 */
fun AlertWidgetState.getSubText(): String? = when (this) {
    is AlertWidgetState.AlertActive -> this.timeAgo
    is AlertWidgetState.AlertCompleted -> this.completionTime
    is AlertWidgetState.Error -> this.message
    is AlertWidgetState.Disabled -> this.reason
    else -> null
}
