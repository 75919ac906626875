/*
 * Checks the map tab and the trip history for the electric VIN. The default time zone is set to
 * one with a positive offset, which must reach the server intact. After the first refresh, the map
 * shows the parked position and the route button opens a labelled geo URI. Only the trips of the
 * last 24 hours are kept in HistoryDb. TripHistoryActivity lists them newest first with French
 * formatting, and each row opens an unlabelled geo URI.
 */
package com.poc.stellantis.ui

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.poc.stellantis.CUSTOMER
import com.poc.stellantis.R
import com.poc.stellantis.VIN_ELEC
import com.poc.stellantis.core.store.HistoryDb
import com.poc.stellantis.core.store.VehiclePrefs
import com.poc.stellantis.signIn
import com.poc.stellantis.ui.JobScreens.text
import com.poc.stellantis.waitUntil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapAndTripsTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        signIn(ctx)
        VehiclePrefs(ctx, CUSTOMER).markPrompted(VIN_ELEC)
    }

    @After
    fun tearDown() = TimeZone.setDefault(null)

    @Test
    fun mapShowsParkedPositionThenTripsOfLastDayAreStoredListedAndOpenTheMap() {
        // Décalage horaire positif : son '+' doit arriver au serveur
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"))
        val main = JobScreens.openMain(ctx, "veh-e208", VIN_ELEC, "Electric", "Peugeot e-208")
        val vm = JobScreens.vm(main)
        // Waits for both the snapshot and the trip history, since the map and the trips screen
        // read them.
        waitUntil("statut et trajets") { vm.snapshot.value != null && vm.tripHistory.value!!.isNotEmpty() }

        JobScreens.nav(main, R.id.nav_map)
        // The screen shows five decimals, while the geo URIs below use the plain number form, e.g.
        // 48.8566.
        assertEquals("Stationnée · 48.85660, 2.35220", text(main.window.decorView, R.id.txtPlace))
        main.findViewById<View>(R.id.btnRoute).performClick()
        val route = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, route.action)
        // The route URI carries a query pin labelled with the title extra.
        assertEquals("geo:48.8566,2.3522?q=48.8566,2.3522(Peugeot e-208)", route.data.toString())

        // Seuls les trajets des dernières 24 h (2 sur 3) sont demandés et gardés
        val db = HistoryDb.get(ctx)
        // Only two of the three trips fall within the last 24 hours, and the newest comes first.
        assertEquals(listOf("trip-e208-3", "trip-e208-2"), db.trips(VIN_ELEC).map { it.id })

        main.findViewById<View>(R.id.btnTrips).performClick()
        // Replays the trips button's intent to build TripHistoryActivity.
        val history = Robolectric.buildActivity(TripHistoryActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        val list = history.findViewById<RecyclerView>(R.id.list)
        waitUntil("trajets listés") { JobScreens.children(list).size == 2 }
        val row = JobScreens.children(list)[0]
        // The expected day header is computed from the first stored trip's start time in French,
        // then capitalised.
        val day = SimpleDateFormat("EEEE d MMMM yyyy", Locale.FRANCE).format(Date(db.trips(VIN_ELEC)[0].startedAt))
        assertEquals(day.replaceFirstChar { it.uppercase() }, text(row, R.id.txtDay))
        // French formatting uses a decimal comma.
        assertEquals("22,5 km", text(row, R.id.txtDistance))
        assertEquals("23 min · 59 km/h moy. · 104 km/h max · 3,24 kWh élec. · départ à 18430 km",
            text(row, R.id.txtDetails))
        assertEquals("31,2 km", text(JobScreens.children(list)[1], R.id.txtDistance))

        row.performClick()
        val map = shadowOf(history).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, map.action)
        // The trip row's URI has no label, unlike the route URI.
        assertEquals("geo:48.8566,2.3522?q=48.8566,2.3522", map.data.toString())
    }
}
