/*
 * Tests LocationService directly, without an activity: a permission grant becoming precise
 * authorization, a simulated GPS fix reaching lastLocation, and a lookup made after the
 * permissions were withdrawn. Permissions and fixes go through Robolectric shadows, and idling the
 * main looper delivers what the service posts there. The singletons are reset after each test, so
 * every getInstance builds a new service.
 */
package net.jaldador.app.services

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import net.jaldador.app.BackendRule
import net.jaldador.app.advanceUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * No BackendRule here, so the reset is called directly.
     */
    @After
    fun forget() = BackendRule.resetServices()

    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        // 8 m accuracy and the current time, as a fresh device fix.
        accuracy = 8f
        time = System.currentTimeMillis()
    }

    @Test
    fun grantedPermissionThenAPositionFromTheDeviceReachesTheService() {
        val service = LocationService.getInstance(app)
        // Created before any grant, the service starts unauthorized.
        assertFalse(service.isAuthorized.value)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The service is told of the grant explicitly; the idle then runs what it posted on the
        // main looper.
        service.onPermissionsGranted()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(service.isAuthorized.value)
        // Fine location was granted, hence PRECISE.
        assertEquals(LocationPrecision.PRECISE, service.locationPrecision.value)

        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).simulateLocation(fix(48.8566, 2.3522))
        shadowOf(Looper.getMainLooper()).idle()

        val location = service.lastLocation.value
        assertNotNull(location)
        assertEquals(48.8566, location!!.latitude, 1e-6)
        assertEquals(LocationStatus.AVAILABLE, service.locationStatus.value)
    }

    @Test
    fun aLookupWhosePermissionWasWithdrawnFailsInsteadOfWaitingForever() {
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app).grantPermissions(*permissions)
        val service = LocationService.getInstance(app)
        // Permissions are present when the service is built and withdrawn before the lookup.
        shadowOf(app).denyPermissions(*permissions)

        // runCatching turns the thrown SecurityException into the deferred's result instead of
        // failing the coroutine.
        val lookup = CoroutineScope(Dispatchers.IO).async { runCatching { service.getCurrentLocation() } }
        // Fails the test if the lookup is still pending after 5 s.
        advanceUntil(5) { lookup.isCompleted }
        assertTrue(runBlocking { lookup.await() }.exceptionOrNull() is SecurityException)
    }
}
