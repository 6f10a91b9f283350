/*
 * Holds a user profile record with optional contact, company and subscription data.
 */
package net.jaldador.app.models

data class User(
    val id: Int,
    val identifiant: String,
    val nom: String,
    val prenom: String,
    val email: String,
    val type: String?,
    val telephone: String?,
    val entreprise: String?,
    val abonnement: Abonnement?
) {
    /**
     * The first name comes first and the two are joined by one space.
     */
    val fullName: String
        get() = "$prenom $nom"
}
