/*
 * Checks the home cockpit of MainActivity for a hybrid vehicle. It covers the status summary, the
 * two energy blocks, mileage, outside temperature and the update line. It also checks the vehicle
 * picture, which must have its background cut out and stay on disk next to other pictures of the
 * same VIN. Advancing the main looper by a minute must trigger an automatic refresh. A second test
 * uses an unknown vehicle id, so the request fails; the screen must then fall back to a cached
 * status behind an offline banner.
 */
package com.poc.stellantis.ui

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.poc.stellantis.CUSTOMER
import com.poc.stellantis.R
import com.poc.stellantis.VIN_HYBRID
import com.poc.stellantis.core.store.ImageStore
import com.poc.stellantis.core.store.LocalStore
import com.poc.stellantis.core.store.VehicleCache
import com.poc.stellantis.core.store.VehiclePrefs
import com.poc.stellantis.net.StellantisApi
import com.poc.stellantis.signIn
import com.poc.stellantis.waitUntil
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeFragmentTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        signIn(ctx)
        VehiclePrefs(ctx, CUSTOMER).markPrompted(VIN_HYBRID)
    }

    /**
     * Every test opens the hybrid VIN. Only the vehicle id varies, and openMain also derives the
     * picture URL from it.
     */
    private fun open(vehicleId: String) = JobScreens.openMain(ctx, vehicleId, VIN_HYBRID, "Hybrid", "3008")

    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun cockpitShowsStatusEnergiesMileageTemperatureAndCleanedPictureThenRefreshesEveryMinute() {
        val activity = open("veh-3008")
        val vm = JobScreens.vm(activity)
        // Waits for three separate async results: the snapshot, the mileage text leaving its "—"
        // placeholder, and the picture decoded into a bitmap.
        waitUntil("statut et photo") {
            vm.snapshot.value != null && text(activity, R.id.txtMileage) != "—" &&
                activity.findViewById<ImageView>(R.id.imgVehicle).drawable is BitmapDrawable
        }
        assertEquals("À vérifier : portes déverrouillées, porte conducteur ouvert, antibrouillards allumés",
            text(activity, R.id.txtStatus))
        assertEquals("64 %", text(activity, R.id.txtEnergyValue))
        assertEquals("38 km d'autonomie", text(activity, R.id.txtEnergyRange))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.blockSecondEnergy).visibility)
        assertEquals("55 %", text(activity, R.id.txtEnergyValue2))
        assertEquals("42310 km", text(activity, R.id.txtMileage))
        assertEquals("9 °C", text(activity, R.id.txtOutsideTemp))
        assertTrue(text(activity, R.id.txtUpdated).startsWith("Aujourd'hui à "))
        // Fond retiré (coin transparent) et image gardée sur disque
        val bmp = (activity.findViewById<ImageView>(R.id.imgVehicle).drawable as BitmapDrawable).bitmap
        // The alpha channel is the top byte of an ARGB int, so ushr 24 extracts it; 0 means the
        // corner was made transparent.
        assertEquals(0, bmp.getPixel(0, 0) ushr 24)
        // Une seconde photo du même véhicule ne chasse pas la première du disque
        ImageStore.load(ctx, CUSTOMER, VIN_HYBRID, "${StellantisApi.API_BASE}/pictures/veh-e208.png")
        assertEquals(2, LocalStore.vehicleDir(ctx, CUSTOMER, VIN_HYBRID).list()!!.count { it.startsWith("image_") })

        val before = vm.lastUpdate.value!!
        // Moving the main looper's clock forward 60 seconds fires the periodic refresh, after
        // which lastUpdate must increase.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        waitUntil("rafraîchissement automatique") { vm.lastUpdate.value!! > before }
    }

    @Test
    fun unreachableVehicleShowsOfflineBannerFromCache() {
        // Seeds a cached status holding mileage 1234, so the offline path has something to
        // display.
        VehicleCache(ctx, CUSTOMER).saveStatus(VIN_HYBRID, JSONObject().put("odometer", JSONObject().put("mileage", 1234)))
        val activity = open("veh-inconnu")
        val vm = JobScreens.vm(activity)
        // The unknown id makes the ViewModel's error non-null; the banner and the cached values
        // are checked only after that.
        waitUntil("réponse du serveur") { vm.error.value != null }
        waitUntil("bannière") { text(activity, R.id.txtUpdated).startsWith("Hors ligne · ") }
        assertEquals("1234 km", text(activity, R.id.txtMileage))
        assertEquals("Données indisponibles", text(activity, R.id.txtStatus))
    }
}
