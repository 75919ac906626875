/*
 * Tests VehiclesActivity loading the account's vehicle list. @Before signs in, and each test opens
 * the activity through setup(). Each test then polls the txtStatus text with waitUntil, because
 * loading finishes off the main thread. The second test also forces the Http throttle by
 * reflection, and @After clears it so a block never carries into a later test.
 */
package com.poc.stellantis.ui

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.poc.stellantis.CUSTOMER
import com.poc.stellantis.R
import com.poc.stellantis.VIN_ELEC
import com.poc.stellantis.VIN_HYBRID
import com.poc.stellantis.core.Session
import com.poc.stellantis.core.store.VehicleCache
import com.poc.stellantis.core.store.VehiclePrefs
import com.poc.stellantis.dialogText
import com.poc.stellantis.net.Http
import com.poc.stellantis.signIn
import com.poc.stellantis.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VehiclesActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = signIn(ctx)

    @After
    fun tearDown() = Http.clearThrottle()

    private fun open() = Robolectric.buildActivity(VehiclesActivity::class.java).setup().get()
    private fun status(a: VehiclesActivity) = a.findViewById<TextView>(R.id.txtStatus).text.toString()

    @Test
    fun listsAccountVehiclesWithResolvedNamesSavesThemAndOpensOne() {
        // This is set before opening, so the row for the hybrid VIN shows this name, while the
        // other row falls back to brand plus label.
        VehiclePrefs(ctx, CUSTOMER).setName(VIN_HYBRID, "Familiale")
        val activity = open()
        waitUntil("liste du réseau") { status(activity).startsWith("2 véhicule(s). Touchez") }
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Forces a layout pass so the RecyclerView binds its rows before childCount is read.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.txtVin).text.toString() }
        assertEquals(listOf("Peugeot e-208", "Familiale"), names)
        // The list received from the network is also written to VehicleCache, in the same order as
        // the rows.
        assertEquals(listOf(VIN_ELEC, VIN_HYBRID), VehicleCache(ctx, CUSTOMER).loadVehicleList().map { it.vin })

        list.getChildAt(0).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        // The literal keys tie this test to the values behind MainActivity's EXTRA constants,
        // which ResumeTest uses by name.
        assertEquals(VIN_ELEC, intent.getStringExtra("vin"))
        assertEquals("veh-e208", intent.getStringExtra("vehicle_id"))
        assertEquals("Electric", intent.getStringExtra("motorization"))
    }

    @Test
    fun expiredSessionAsksToSignInAgainAndQuotaShowsTheWait() {
        // An expiry of 0 makes the access token stale at once, so the activity has to renew it.
        // That renewal with this refresh token must fail for the status to read "Session expirée."
        // and for the re-authentication dialog to appear.
        Session(ctx).apply { saveTokens(accessToken!!, "perime", 0) }
        val expired = open()
        waitUntil("session expirée") { status(expired) == "Session expirée." }
        assertTrue(dialogText().contains("Ré-authentification requise"))

        // Fresh valid tokens are needed before the second activity, since the previous ones were
        // left expired.
        signIn(ctx)
        val quota = open()
        waitUntil("premier chargement") { status(quota).startsWith("2 véhicule(s)") }
        // Moves the private block time 90 s ahead, so the throttle is active for the reload
        // triggered below; tearDown resets it.
        Http::class.java.getDeclaredField("blockedUntilMillis").apply { isAccessible = true }
            .setLong(Http, System.currentTimeMillis() + 90_000)
        shadowOf(quota).clickMenuItem(1)
        waitUntil("quota") { status(quota).startsWith("Quota d'appels atteint") }
        // Just under 90 s of remaining block shows as 2 min. The wait is given in whole minutes,
        // here 2 rather than a truncated 1.
        assertEquals("Quota d'appels atteint. Réessayez dans 2 min.", status(quota))
    }
}
