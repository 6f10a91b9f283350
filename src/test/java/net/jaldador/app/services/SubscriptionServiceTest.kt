/*
 * Checks that cancelling a subscription check while its request is still pending clears
 * isChecking. The backend delays its empty answer by 1 s so the cancel lands mid-request, and
 * advanceUntil waits first for the flag to rise, then for the job to end.
 */
package net.jaldador.app.services

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.jaldador.app.BackendRule
import net.jaldador.app.advanceUntil
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionServiceTest {
    @get:Rule
    val backend = BackendRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun aCheckCancelledWhileTheServerAnswersIsNoLongerReportedAsRunning() {
        backend.signIn()
        // The content is irrelevant; only the 1 s delay matters, keeping the call in flight when
        // it is cancelled.
        backend.answer("check_subscription_by_id.php", "{}", delayMillis = 1_000)
        val subscriptions = SubscriptionService.getInstance(app)
        val check = CoroutineScope(Dispatchers.IO).launch { subscriptions.checkSubscription() }
        advanceUntil(5) { subscriptions.isChecking.value }

        check.cancel()
        advanceUntil(5) { check.isCompleted }
        assertFalse(subscriptions.isChecking.value)
    }
}
