/*
 * Drives SetupActivity end to end. Brands fill the first spinner from the catalogue, the country
 * list follows the chosen brand, and Connect saves the pair into Session before it starts
 * LoginActivity.
 */
package com.poc.stellantis.ui

import android.widget.Spinner
import com.poc.stellantis.R
import com.poc.stellantis.core.Session
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {

    @Test
    fun brandsAndCountriesFromCatalogThenConnectSavesPairAndOpensLogin() {
        val activity = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        val brand = activity.findViewById<Spinner>(R.id.spinnerBrand)
        val country = activity.findViewById<Spinner>(R.id.spinnerCountry)
        // Lets posted main-thread work run, so both adapters are filled before they are read.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Peugeot", "Citroën", "DS", "Opel", "Vauxhall"),
            (0 until brand.adapter.count).map { brand.adapter.getItem(it) })
        assertEquals("FR", country.selectedItem)

        // Index 4 is the last brand in the list asserted above, and its only country is GB.
        brand.setSelection(4)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("GB"), (0 until country.adapter.count).map { country.adapter.getItem(it) })

        activity.findViewById<android.view.View>(R.id.btnConnect).performClick()
        val session = Session(activity)
        // The stored brand name is the chosen spinner label with the My prefix.
        assertEquals("MyVauxhall", session.brandName)
        assertEquals("GB", session.countryCode)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
