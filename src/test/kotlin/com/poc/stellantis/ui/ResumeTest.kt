/*
 * Checks how SetupActivity starts. With saved tokens it must forward at once to MainActivity for
 * the last opened vehicle, using only local storage. Without tokens it must stay on the brand and
 * country form. The @Before method writes everything both tests read. Each step builds new
 * Session, cache or prefs objects over the application context, so the data passes through that
 * storage and not through object state.
 */
package com.poc.stellantis.ui

import android.view.View
import com.poc.stellantis.CUSTOMER
import com.poc.stellantis.R
import com.poc.stellantis.VIN_ELEC
import com.poc.stellantis.VIN_HYBRID
import com.poc.stellantis.core.Session
import com.poc.stellantis.core.store.AccountPrefs
import com.poc.stellantis.core.store.VehicleCache
import com.poc.stellantis.core.store.VehiclePrefs
import com.poc.stellantis.net.StellantisApi.Vehicle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResumeTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val picture = "http://example.invalid/veh-3008.png"

    @Before
    fun cacheTwoVehicles() {
        // Deux véhicules en cache ; le dernier ouvert (l'hybride) a un nom local
        Session(ctx).apply { brandName = "MyPeugeot"; countryCode = "FR"; customerId = CUSTOMER }
        val cache = VehicleCache(ctx, CUSTOMER)
        cache.saveVehicle(Vehicle("veh-e208", VIN_ELEC, "Electric", null, "Peugeot", "e-208"))
        cache.saveVehicle(Vehicle("veh-3008", VIN_HYBRID, "Hybrid", picture, "Peugeot", "3008 Hybrid"))
        // Pointing at the second saved vehicle proves that the choice follows the last opened VIN,
        // not the first entry of the cache.
        AccountPrefs(ctx, CUSTOMER).setLastVehicleVin(VIN_HYBRID)
        // The title extra must carry this local name instead of the vehicle's label.
        VehiclePrefs(ctx, CUSTOMER).setName(VIN_HYBRID, "Familiale")
    }

    @Test
    fun signedInLandsOnLastOpenedVehicleFromCache() {
        // Jetons factices : tout appel réseau échouerait ; l'intent part pendant onCreate, sans attente
        Session(ctx).saveTokens("jeton-hors-ligne", "refresh-hors-ligne", 3600)
        // Only create() runs, so the assertions prove that the forward is decided inside onCreate,
        // before start or resume.
        val setup = Robolectric.buildActivity(SetupActivity::class.java).create().get()

        val next = shadowOf(setup).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals(VIN_HYBRID, next.getStringExtra(MainActivity.EXTRA_VIN))
        assertEquals("veh-3008", next.getStringExtra(MainActivity.EXTRA_ID))
        assertEquals("Hybrid", next.getStringExtra(MainActivity.EXTRA_MOTOR))
        assertEquals("Familiale", next.getStringExtra(MainActivity.EXTRA_TITLE))
        assertEquals(picture, next.getStringExtra(MainActivity.EXTRA_PICTURE))
        assertTrue(setup.isFinishing)
        // A missing brand spinner shows that the form layout is never inflated on this path.
        assertNull(setup.findViewById<View>(R.id.spinnerBrand))
    }

    @Test
    fun notSignedInStaysOnSetupForm() {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        assertNull(shadowOf(setup).nextStartedActivity)
        assertFalse(setup.isFinishing)
        assertEquals(View.VISIBLE, setup.findViewById<View>(R.id.spinnerBrand).visibility)
        // With no tokens the continue button stays hidden, even though a brand, a country and
        // cached vehicles exist.
        assertEquals(View.GONE, setup.findViewById<View>(R.id.btnContinue).visibility)
    }
}
