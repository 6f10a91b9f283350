/*
 * Suspends while the given service checks the subscription, so it must be called from a coroutine.
 */
package net.jaldador.app.ui.screens

import net.jaldador.app.services.SubscriptionService

private suspend fun runSubscriptionCheck(subscriptionService: SubscriptionService) {
    subscriptionService.checkSubscription()
}
