/*
 * Exercises HistoryDb on a fresh database for each test. It covers recording only changed sensor
 * values with a last-sync time per VIN, storing trips by VIN and trip id, and pruning by age.
 * HistoryDb is a singleton that keeps its first Context. Its static instance is therefore cleared
 * by reflection before get and again after close, so no test gets the previous, closed database.
 */
package com.poc.stellantis.core.store

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HistoryDbTest {

    private val instance = HistoryDb::class.java.getDeclaredField("instance").apply { isAccessible = true }
    private lateinit var db: HistoryDb

    // Le singleton garde le premier contexte : on repart d'une base neuve à chaque test
    @Before fun fresh() {
        instance.set(null, null)
        db = HistoryDb.get(RuntimeEnvironment.getApplication())
    }

    @After fun close() {
        db.close()
        instance.set(null, null)
    }

    /**
     * Milliseconds per day.
     */
    private val day = 86_400_000L

    private fun iso(millis: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(millis)

    /**
     * Wraps the trips in _embedded.trips, the shape saveTrips reads.
     */
    private fun trips(vararg t: JSONObject) = JSONObject().put("_embedded", JSONObject().put("trips", JSONArray(t.toList())))

    @Test fun recordChangesStoresOnlyChangedValuesAndASyncEachTime() {
        // Returns the number of values stored; nulls and empty strings are skipped.
        assertEquals(2, db.recordChanges("V1", mapOf("a" to 12, "b" to "x", "c" to null, "d" to ""), at = 1000))
        assertEquals(1, db.recordChanges("V1", mapOf("a" to 13, "b" to "x"), at = 2000))
        // A null is not a change and does not erase the previous value.
        assertEquals(0, db.recordChanges("V1", mapOf("a" to null, "b" to "x"), at = 3000))
        // The string "13" matches the stored 13, so values are compared as text.
        assertEquals(0, db.recordChanges("V1", mapOf("a" to "13"), at = 4000))
        assertEquals(3, db.eventCount("V1"))
        // The sync time moves on every call, even when nothing changed.
        assertEquals(4000L, db.lastSync("V1"))
        // Events come newest first. Numeric text also gets a Double, while other text gets null.
        assertEquals(listOf(HistoryDb.Event("a", "13", 13.0, 2000), HistoryDb.Event("a", "12", 12.0, 1000)), db.events("V1", "a"))
        assertEquals(listOf(HistoryDb.Event("b", "x", null, 1000)), db.events("V1", "b"))
        assertEquals(emptyList<Any>(), db.events("V1", "c"))
        // Autre VIN : jamais comparé au premier
        assertEquals(1, db.recordChanges("V2", mapOf("b" to "x"), at = 5000))
        assertEquals(0, db.recordChanges("V1", mapOf("b" to "x"), at = 6000))
        // An unknown VIN reports 0.
        assertEquals(0L, db.lastSync("V3"))
    }

    @Test fun tripsReplacedByVinAndIdNewestFirst() {
        val old = JSONObject().put("id", "t1").put("startedAt", "2024-01-01T08:00:00Z").put("distance", 5.0)
            .put("startPosition", JSONObject().put("coordinates", JSONArray(listOf(2.35, 48.85))))
        val new = JSONObject().put("id", "t2").put("startedAt", "2024-03-01T08:00:00.000+01:00").put("done", false)
            .put("kinetic", JSONObject().put("avgSpeed", 40))
        // The trip without an id is not stored, hence 2.
        assertEquals(2, db.saveTrips("V1", trips(old, new, JSONObject().put("distance", 1))))
        // Saving the same id again replaces the trip, here with distance 7.5.
        assertEquals(1, db.saveTrips("V1", trips(JSONObject(old.toString()).put("distance", 7.5))))
        assertEquals(1, db.saveTrips("V2", trips(old)))

        val list = db.trips("V1")
        assertEquals(listOf("t2", "t1"), list.map { it.id })
        val (t2, t1) = list
        assertEquals(7.5, t1.distanceKm, 0.0)
        // Coordinates are stored longitude first, then latitude.
        assertEquals(48.85, t1.startLat!!, 0.0)
        assertEquals(2.35, t1.startLon!!, 0.0)
        // A trip without done counts as done.
        assertEquals(true, t1.done)
        assertEquals(false, t2.done)
        assertEquals(40.0, t2.avgSpeed!!, 0.0)
        // A startedAt with an offset is stored as UTC epoch milliseconds.
        assertEquals(1709276400000L, t2.startedAt)
    }

    @Test fun pruneKeepsRetentionWindows() {
        val now = 1_800_000_000_000L
        db.recordChanges("E", mapOf("s" to 1), at = now - 91 * day)
        db.recordChanges("E", mapOf("s" to 2), at = now - 89 * day)
        db.recordChanges("S", emptyMap(), at = now - 31 * day)
        db.recordChanges("S2", emptyMap(), at = now - 29 * day)
        db.saveTrips("T", trips(
            JSONObject().put("id", "old").put("startedAt", iso(now - 366 * day)),
            JSONObject().put("id", "recent").put("startedAt", iso(now - 364 * day)),
            JSONObject().put("id", "undated")))

        // Status events 91 days old are removed while those 89 days old stay. Last-sync times 31
        // days old reset to 0 while those 29 days old stay. Trips 366 days old are removed, while
        // those 364 days old and undated ones stay.
        db.prune(now)
        assertEquals(listOf("2"), db.events("E", "s").map { it.value })
        assertEquals(0L, db.lastSync("S"))
        assertEquals(now - 29 * day, db.lastSync("S2"))
        assertEquals(listOf("recent", "undated"), db.trips("T").map { it.id })
    }
}
