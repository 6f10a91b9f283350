/*
 * Holds one immutable snapshot of a user's subscription state: identity, subscription terms,
 * granted permissions, a category string and a display message. Its helpers combine the validity
 * flag, the alert permission and the category string to decide whether the subscription is active,
 * expiring or due for renewal. They also pass the type string to
 * NotificationMessages.SubscriptionTier.fromString to get a tier.
 */
package net.jaldador.app.models

data class SubscriptionStatus(
    val user: UserInfo,
    val subscription: Subscription,
    val permissions: Permissions,
    val statusCategory: String,
    val userMessage: String
) {
    data class UserInfo(
        val id: Int,
        val identifiant: String,
        val nom: String,
        val prenom: String,
        val email: String,
        val status: String,
        val type: String
    )
    
    data class Subscription(
        val type: String,
        val status: String,
        val valid: Boolean,
        val expirationDate: String?,
        val daysRemaining: Int?,
        val coverage: String,
        val coverageDescription: String,
        val details: SubscriptionDetails?
    ) {
        data class SubscriptionDetails(
            val id: Int,
            val durationMonths: Int,
            val personsCount: Int,
            val pricePaid: Int,
            val startDate: String,
            val endDate: String
        )
    }
    
    data class Permissions(
        val canSendAlerts: Boolean,
        val canAccessServices: Boolean,
        val alertRestriction: String?
    )
    
    /**
     * Vérifie si l'abonnement est actif et valide
     */
    fun isActive(): Boolean {
        /**
         * Both flags must be true, so a valid subscription without alert rights still counts as
         * inactive.
         */
        return subscription.valid && permissions.canSendAlerts
    }
    
    /**
     * Vérifie si l'abonnement expire bientôt
     */
    fun isExpiringSoon(): Boolean {
        // The match is exact and case-sensitive, so "Expiring_Soon" gives false.
        return statusCategory == "expiring_soon"
    }
    
    /**
     * Vérifie si l'abonnement a besoin d'être renouvelé
     */
    val needsRenewal: Boolean
        get() = statusCategory == "subscription_invalid" || !subscription.valid
    
    /**
     * Obtient le type d'abonnement formaté
     */
    fun getSubscriptionTier(): NotificationMessages.SubscriptionTier {
        // The raw type string is passed unchanged, so the tier depends entirely on fromString.
        return NotificationMessages.SubscriptionTier.fromString(subscription.type)
    }
}
