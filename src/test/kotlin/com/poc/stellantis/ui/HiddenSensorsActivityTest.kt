/*
 * Drives the hidden-sensor screen end to end. Hidden sensor keys are written straight into
 * VehiclePrefs for two VINs, and MainActivity is opened on the electric VIN. The More tab's button
 * then starts HiddenSensorsActivity, built from the intent MainActivity recorded. One sensor is
 * restored from its row and the rest with the show-all button. After each step the test checks
 * that VehiclePrefs, the RecyclerView rows and the intro text agree, and that the other VIN's
 * hidden key is never touched.
 */
package com.poc.stellantis.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.poc.stellantis.CUSTOMER
import com.poc.stellantis.R
import com.poc.stellantis.VIN_ELEC
import com.poc.stellantis.VIN_HYBRID
import com.poc.stellantis.core.Session
import com.poc.stellantis.core.store.VehiclePrefs
import com.poc.stellantis.resetAppSingletons
import com.poc.stellantis.sensors.SensorCatalog
import com.poc.stellantis.ui.JobScreens.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HiddenSensorsActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun moreOpensHiddenSensorsOfTheVehicleThenRestoreOneThenAll() {
        // Clears app-wide singletons first, so state left by earlier tests in the same JVM cannot
        // leak into the session or the stores used here.
        resetAppSingletons()
        // Session posée à la main : pas de serveur ici
        Session(ctx).apply {
            // The tokens and customer id are set directly, so the screens see a signed-in session
            // without any exchange with a server.
            brandName = "MyPeugeot"; countryCode = "FR"; saveTokens("a", "r", 3600); customerId = CUSTOMER
        }
        val prefs = VehiclePrefs(ctx, CUSTOMER)
        // Marking the VIN as prompted keeps the first-open naming dialog from appearing over the
        // screens under test.
        prefs.markPrompted(VIN_ELEC)
        prefs.hide(VIN_ELEC, "opening.Trunk")
        prefs.hide(VIN_ELEC, "alarm")
        prefs.hide(VIN_HYBRID, "mileage") // autre véhicule : absent de la liste

        val main = JobScreens.openMain(ctx, "veh-e208", VIN_ELEC, "Electric", "Peugeot e-208")
        JobScreens.nav(main, R.id.nav_more)
        main.findViewById<View>(R.id.btnHiddenSensors).performClick()
        // Under Robolectric the click only records the intent; replaying it here builds the real
        // HiddenSensorsActivity with the extras MainActivity sent.
        val a = Robolectric.buildActivity(HiddenSensorsActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        assertEquals("Peugeot e-208", a.supportActionBar?.subtitle)
        val list = a.findViewById<RecyclerView>(R.id.list)
        // These helpers are functions, not values, because the rows and the intro must be read
        // again after every click.
        fun rows() = JobScreens.children(list)
        fun intro() = text(a.window.decorView, R.id.txtIntro)

        // The expected order is alarm, then opening.Trunk, which is the reverse of the order in
        // which they were hidden.
        assertEquals(listOf(SensorCatalog.labelFor("alarm"), SensorCatalog.labelFor("opening.Trunk")),
            rows().map { text(it, R.id.txtLabel) })
        assertTrue(intro().startsWith("2 capteur(s) masqué(s)"))

        // The row is found by the label it displays, so this relies on the alarm label being
        // "Alarme".
        rows().first { text(it, R.id.txtLabel) == "Alarme" }.findViewById<View>(R.id.btnRestore).performClick()
        assertEquals(setOf("opening.Trunk"), prefs.hidden(VIN_ELEC))
        assertEquals(listOf(SensorCatalog.labelFor("opening.Trunk")), rows().map { text(it, R.id.txtLabel) })

        // Show-all clears every key still hidden for this VIN, empties the list, switches the
        // intro text and hides the button itself.
        a.findViewById<View>(R.id.btnShowAll).performClick()
        assertEquals(emptySet<String>(), prefs.hidden(VIN_ELEC))
        assertEquals(0, rows().size)
        assertTrue(intro().startsWith("Aucun capteur masqué"))
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnShowAll).visibility)
        // Only the opened VIN is cleared, so the hybrid VIN keeps its hidden mileage key.
        assertEquals(setOf("mileage"), prefs.hidden(VIN_HYBRID))
    }
}
