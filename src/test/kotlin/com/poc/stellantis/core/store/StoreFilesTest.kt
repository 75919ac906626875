/*
 * Checks the per-customer files under LocalStore: moving anonymous data into a customer, tolerant
 * JSON reading, VehicleCache round trips, VehiclePrefs and their one-time import from legacy
 * SharedPreferences, and AccountPrefs. Stores are keyed by customer id and VIN. The tests check
 * that a new instance rereads what an earlier one wrote, and that another customer sees nothing.
 */
package com.poc.stellantis.core.store

import android.content.Context
import com.poc.stellantis.net.StellantisApi.Maintenance
import com.poc.stellantis.net.StellantisApi.Vehicle
import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** LocalStore, VehicleCache, VehiclePrefs et AccountPrefs. */
@RunWith(RobolectricTestRunner::class)
class StoreFilesTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test fun adoptAnonymousDataKeepsCustomerEntries() {
        // A null and a blank customer id both write to the anonymous store.
        VehiclePrefs(app, null).setName("V1", "Anonyme")
        VehiclePrefs(app, " ").setName("V2", "Seulement anonyme")
        VehiclePrefs(app, "C1").setName("V1", "Client")
        // Adoption merges anonymous entries without overwriting the customer's own, then deletes
        // the _local directory.
        LocalStore.adoptAnonymousData(app, "C1")
        val prefs = VehiclePrefs(app, "C1")
        assertEquals("Client", prefs.name("V1"))
        assertEquals("Seulement anonyme", prefs.name("V2"))
        assertFalse(File(LocalStore.root(app), "_local").exists())
    }

    @Test fun unreadableJsonIsDeletedBlankIsKept() {
        val dir = LocalStore.vehicleDir(app, "C1", "V1")
        val corrupt = File(dir, "a.json").apply { writeText("{pas du json") }
        val blank = File(dir, "b.json").apply { writeText("  ") }
        // An unparsable file reads as null and is deleted. A blank one reads as null but is kept,
        // and an absent one reads as null.
        assertNull(LocalStore.readJson(corrupt))
        assertFalse(corrupt.exists())
        assertNull(LocalStore.readJson(blank))
        assertTrue(blank.exists())
        assertNull(LocalStore.readJson(File(dir, "absent.json")))
    }

    @Test fun vehicleCacheRoundTrip() {
        val cache = VehicleCache(app, "C1")
        val before = System.currentTimeMillis()
        cache.saveStatus("V1", JSONObject().put("odometer", JSONObject().put("mileage", 12)))
        val status = cache.loadStatus("V1")!!
        assertEquals(12, status.status.getJSONObject("odometer").getInt("mileage"))
        // The status is stamped with the time it was saved.
        assertTrue(status.receivedAt in before..System.currentTimeMillis())
        assertNull(VehicleCache(app, "C2").loadStatus("V1"))

        val full = Vehicle("1", "V1", "Electric", "http://img", "Peugeot", "e-208")
        val bare = Vehicle("2", "V2", "Thermic", null, null, null)
        cache.saveVehicleList(listOf(full, bare))
        // Null fields survive the round trip.
        assertEquals(listOf(full, bare), cache.loadVehicleList())
        assertEquals(bare, cache.loadVehicle("V2"))

        cache.saveMaintenance("V1", Maintenance(null, 1200.5))
        assertEquals(Maintenance(null, 1200.5), cache.loadMaintenance("V1"))
        cache.saveMaintenance("V1", Maintenance(-3, null))
        assertEquals(Maintenance(-3, null), cache.loadMaintenance("V1"))
        // A maintenance record with both fields null reads back as null.
        cache.saveMaintenance("V1", Maintenance(null, null))
        assertNull(cache.loadMaintenance("V1"))
    }

    @Test fun vehiclePrefsKeepOtherKeys() {
        val p = VehiclePrefs(app, "C1")
        // Hiding works like a set: the second speed is ignored, and the file stores the names
        // sorted.
        p.hide("V1", "speed"); p.hide("V1", "alarm"); p.hide("V1", "speed")
        assertEquals(setOf("alarm", "speed"), p.hidden("V1"))
        val file = File(LocalStore.vehicleDir(app, "C1", "V1"), "prefs.json")
        assertEquals("""["alarm","speed"]""", JSONObject(file.readText()).getJSONArray("hiddenSensors").toString())
        // Names are trimmed. wasPrompted below is true even though it is never set directly.
        p.setName("V1", "  Titine ")
        p.setDefaultDataTab("V1", 1)
        p.show("V1", "alarm")
        assertEquals(setOf("speed"), p.hidden("V1"))
        assertEquals("Titine", p.name("V1"))
        assertTrue(p.wasPrompted("V1"))
        assertEquals(1, p.defaultDataTab("V1"))
        p.showAll("V1")
        assertEquals(emptySet<String>(), p.hidden("V1"))
        assertEquals("Titine", p.resolveName("V1", "Peugeot 208"))
        // An unknown vehicle falls back to tab 0 and to the name passed in.
        assertEquals(0, p.defaultDataTab("V2"))
        assertEquals("Peugeot 208", p.resolveName("V2", "Peugeot 208"))
    }

    @Test fun migrateLegacyRunsOnceAndKeepsJsonValues() {
        app.getSharedPreferences("vehicle_names", Context.MODE_PRIVATE).edit()
            .putString("name_V1", " Ancien ").putBoolean("prompted_V1", true)
            .putString("name_V2", "Perdu").commit()
        app.getSharedPreferences("sensor_visibility", Context.MODE_PRIVATE).edit()
            .putStringSet("hidden_V1", setOf("z", "y")).putStringSet("hidden_V2", setOf("w")).commit()
        val p = VehiclePrefs(app, "C1")
        p.hide("V2", "k")
        p.setName("V2", "Actuel")
        p.setDefaultDataTab("V2", 1)

        // Legacy values are imported only where the JSON file has none. V1 takes its trimmed name,
        // prompted flag and hidden set, V2 keeps its current name and sensors, and V3, with
        // nothing to import, gets no file.
        p.migrateLegacy(listOf("V1", "V2", "V3"))
        assertEquals("Ancien", p.name("V1"))
        assertTrue(p.wasPrompted("V1"))
        assertEquals(setOf("y", "z"), p.hidden("V1"))
        assertEquals("Actuel", p.name("V2"))
        assertEquals(setOf("k"), p.hidden("V2"))
        assertEquals(1, p.defaultDataTab("V2"))
        assertFalse(File(LocalStore.vehicleDir(app, "C1", "V3"), "prefs.json").exists())

        app.getSharedPreferences("vehicle_names", Context.MODE_PRIVATE).edit().putString("name_V3", "Tardif").commit()
        // A legacy name added after the first migration is ignored, so the migration runs only
        // once.
        p.migrateLegacy(listOf("V3"))
        assertNull(p.name("V3"))
    }

    @Test fun accountPrefsIgnoreBlankVin() {
        val a = AccountPrefs(app, "C1")
        a.setLastVehicleVin("V1")
        // A blank VIN is ignored, which leaves V1. A new instance reads it back, while another
        // customer has none.
        a.setLastVehicleVin("  ")
        assertEquals("V1", AccountPrefs(app, "C1").lastVehicleVin())
        assertNull(AccountPrefs(app, "C2").lastVehicleVin())
        a.clearLastVehicle()
        assertNull(a.lastVehicleVin())
    }
}
