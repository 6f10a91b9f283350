/*
 * Makes the same suspending subscription check as runSubscriptionCheck, from a coroutine.
 */
package net.jaldador.app.ui.screens

import net.jaldador.app.services.SubscriptionService

private suspend fun runSubscriptionCheckAgain(subscriptionService: SubscriptionService) {
    subscriptionService.checkSubscription()
}
