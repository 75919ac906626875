/*
 * Checks how a vehicle refresh writes to HistoryDb. Rows are seeded at 100 days and 1 day in the
 * past before MainActivity opens. The first refresh must prune old rows, record only values that
 * differ from the last stored ones, and replace the stored trips. A second refresh with the same
 * server state must add no sensor events, exactly one sync_log row, and still leave two trips. The
 * timing relies on waitUntil polling the ViewModel's loading and maintenance values.
 */
package com.poc.stellantis.ui

import android.database.DatabaseUtils
import com.poc.stellantis.CUSTOMER
import com.poc.stellantis.VIN_ELEC
import com.poc.stellantis.core.store.HistoryDb
import com.poc.stellantis.core.store.VehiclePrefs
import com.poc.stellantis.signIn
import com.poc.stellantis.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * One day in milliseconds; the seeded timestamps and the purge cut-offs are multiples of it.
     */
    private val day = 86_400_000L

    @Before
    fun setUp() {
        signIn(ctx)
        VehiclePrefs(ctx, CUSTOMER).markPrompted(VIN_ELEC)
    }

    /**
     * Counts the electric VIN's rows in a table. The where text is appended after the VIN filter,
     * so it must start with AND, e.g. "AND at < 123".
     */
    private fun count(db: HistoryDb, table: String, where: String = "") =
        DatabaseUtils.queryNumEntries(db.readableDatabase, table, "vin = '$VIN_ELEC' $where")

    @Test
    fun refreshesRecordOnlyChangesAndOneSyncTripsReplacedAndStartPrunesOldHistory() {
        val db = HistoryDb.get(ctx)
        val now = System.currentTimeMillis()
        // A temperature 100 days old lies past the 90-day sensor_event cut-off, so the startup
        // purge must delete it.
        db.recordChanges(VIN_ELEC, mapOf("temperature" to 3.0), at = now - 100 * day)
        // Hier : même kilométrage que le serveur, autre niveau de batterie
        db.recordChanges(VIN_ELEC, mapOf("mileage" to 18452.3, "battery" to 50), at = now - day)
        // Seeds a stale trip-e208-3 with distance 1. After the refresh it must read 22.5, which
        // proves the trips are replaced rather than kept.
        db.saveTrips(VIN_ELEC, JSONObject("""{"_embedded":{"trips":[{"id":"trip-e208-3","distance":1,"done":false}]}}"""))

        val main = JobScreens.openMain(ctx, "veh-e208", VIN_ELEC, "Electric", "Peugeot e-208")
        val vm = JobScreens.vm(main)
        waitUntil("premier rafraîchissement") { vm.loading.value == false && vm.maintenance.value != null }
        // Purge au démarrage : état de plus de 3 mois et journal de plus d'un mois
        waitUntil("purge") { count(db, "sensor_event", "AND at < ${now - 90 * day}") == 0L &&
            count(db, "sync_log", "AND at < ${now - 30 * day}") == 0L }
        // Mileage keeps a single row: yesterday's 18452.3 equals the server value, so no new event
        // is written.
        assertEquals(listOf("18452.3"), db.events(VIN_ELEC, "mileage").map { it.value })
        // Battery differs from the seeded 50, so a newer 78 row is added; events are listed newest
        // first.
        assertEquals(listOf("78", "50"), db.events(VIN_ELEC, "battery").map { it.value })
        val events = db.eventCount(VIN_ELEC)
        val syncs = count(db, "sync_log")
        assertEquals(listOf("trip-e208-3" to 22.5, "trip-e208-2" to 31.2), db.trips(VIN_ELEC).map { it.id to it.distanceKm })

        // Même état serveur : aucune valeur nouvelle, une ligne de synchro, trajets remplacés
        vm.refresh()
        waitUntil("second rafraîchissement") { vm.loading.value == false }
        assertEquals(events, db.eventCount(VIN_ELEC))
        // Every refresh logs one sync row, even when no value changed.
        assertEquals(syncs + 1, count(db, "sync_log"))
        assertEquals(2, db.tripCount(VIN_ELEC))
    }
}
