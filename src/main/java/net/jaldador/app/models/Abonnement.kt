/*
 * Holds one subscription's type, validity flag, status and optional expiration.
 */
package net.jaldador.app.models

data class Abonnement(
    val type: String,
    val valide: Boolean,
    val statut: String,
    val expiration: String?
)
