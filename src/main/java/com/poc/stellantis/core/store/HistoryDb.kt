package com.poc.stellantis.core.store

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Local vehicle history — the record of what every sensor reported and when.
 *
 * One database, **per-VIN scoped**: every table carries the VIN so queries are
 * filtered to one vehicle. VINs are never cross-mixed.
 *
 * Three tables:
 *
 *  * [T_EVENT] — one row per *value change*. A sensor only gets written when it
 *    differs from the last stored value, so the file does not grow with
 *    unchanged state.
 *  * [T_TRIP] — one row per trip (distance, duration, speeds, route), replaced
 *    when the same id is saved again.
 *  * [T_SYNC] — one row per recorded poll cycle.
 *
 * Retention ([prune]): 3 months of sensor state, 1 month of sync log,
 * 12 months of trips.
 */
class HistoryDb private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx.applicationContext, NAME, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $T_EVENT (vin TEXT NOT NULL, sensor TEXT NOT NULL, " +
                "value TEXT, num REAL, at INTEGER NOT NULL)",
        )
        // This index covers both the per-sensor MAX(at) lookup in lastValues() and the
        // newest-first scan in events().
        db.execSQL("CREATE INDEX idx_event ON $T_EVENT (vin, sensor, at DESC)")

        db.execSQL(
            "CREATE TABLE $T_TRIP (id TEXT NOT NULL, vin TEXT NOT NULL, " +
                "startedAt INTEGER, stoppedAt INTEGER, duration INTEGER, " +
                "distance REAL, startMileage REAL, avgSpeed REAL, maxSpeed REAL, " +
                "startLat REAL, startLon REAL, stopLat REAL, stopLon REAL, " +
                "done INTEGER, payload TEXT NOT NULL, savedAt INTEGER NOT NULL, " +
                "PRIMARY KEY (vin, id))",
        )
        db.execSQL("CREATE INDEX idx_trip ON $T_TRIP (vin, startedAt DESC)")

        db.execSQL("CREATE TABLE $T_SYNC (vin TEXT NOT NULL, at INTEGER NOT NULL)")
        db.execSQL("CREATE INDEX idx_sync ON $T_SYNC (vin, at DESC)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any VERSION bump discards all stored history. No rows are migrated.
        db.execSQL("DROP TABLE IF EXISTS $T_EVENT")
        db.execSQL("DROP TABLE IF EXISTS $T_TRIP")
        db.execSQL("DROP TABLE IF EXISTS $T_SYNC")
        onCreate(db)
    }

    // ── sensor state (change-only writes) ────────────────────────────────────

    /**
     * Append one event for every sensor whose value differs from the last stored
     * value for [vin] — so the table grows with *changes*, not with polls. Also
     * records a sync event. Returns how many sensors changed.
     */
    fun recordChanges(
        vin: String,
        values: Map<String, Any?>,
        at: Long = System.currentTimeMillis(),
    ): Int {
        // This is read before the transaction starts. Only changes committed earlier are compared.
        val last = lastValues(vin)
        var changed = 0
        val db = writableDatabase
        db.beginTransaction()
        try {
            for ((sensor, raw) in values) {
                // A null or empty reading is skipped and not stored as a change, so the sensor's
                // last stored value stays current.
                if (raw == null) continue
                // Change detection compares text, so 12 and 12.0 count as different values.
                val text = raw.toString()
                if (text.isEmpty()) continue
                if (last[sensor] == text) continue                // unchanged since last store
                val cv = ContentValues().apply {
                    put("vin", vin)
                    put("sensor", sensor)
                    put("value", text)
                    when (raw) {
                        is Number -> put("num", raw.toDouble())
                        else -> text.toDoubleOrNull()?.let { put("num", it) }
                    }
                    put("at", at)
                }
                db.insert(T_EVENT, null, cv)
                changed++
            }
            // A sync row is written even when nothing changed, so lastSync() reflects polls, not
            // changes.
            db.insert(T_SYNC, null, ContentValues().apply { put("vin", vin); put("at", at) })
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return changed
    }

    /** Last stored value per sensor for [vin] (latest event each). */
    private fun lastValues(vin: String): Map<String, String> {
        val out = HashMap<String, String>()
        readableDatabase.rawQuery(
            "SELECT sensor, value FROM $T_EVENT WHERE vin = ? " +
                "AND at = (SELECT MAX(at) FROM $T_EVENT e2 WHERE e2.vin = $T_EVENT.vin AND e2.sensor = $T_EVENT.sensor)",
            arrayOf(vin),
        ).use { c ->
            while (c.moveToNext()) out[c.getString(0)] = c.getString(1) ?: ""
        }
        return out
    }

    /** One recorded change. */
    data class Event(val sensor: String, val value: String?, val num: Double?, val at: Long)

    /** Recorded changes for one sensor, newest first. */
    fun events(vin: String, sensor: String, limit: Int = 50): List<Event> {
        val out = ArrayList<Event>()
        readableDatabase.rawQuery(
            "SELECT sensor, value, num, at FROM $T_EVENT WHERE vin = ? AND sensor = ? " +
                "ORDER BY at DESC LIMIT ?",
            arrayOf(vin, sensor, limit.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                out += Event(
                    sensor = c.getString(0),
                    value = c.getString(1),
                    num = if (c.isNull(2)) null else c.getDouble(2),
                    at = c.getLong(3),
                )
            }
        }
        return out
    }

    fun eventCount(vin: String): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM $T_EVENT WHERE vin = ?", arrayOf(vin))
            .use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /** Last poll cycle that ran for [vin], or 0 if none. */
    fun lastSync(vin: String): Long =
        readableDatabase.rawQuery(
            "SELECT MAX(at) FROM $T_SYNC WHERE vin = ?", arrayOf(vin),
        ).use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else 0L }

    // ── trips ────────────────────────────────────────────────────────────────

    /**
     * Persist the trips of a trips response (`_embedded.trips`), scoped to
     * [vin]. Entries without an id are skipped; an existing trip with the same
     * id is replaced. Returns how many rows were written.
     */
    fun saveTrips(vin: String, response: JSONObject): Int {
        val trips = response.optJSONObject("_embedded")?.optJSONArray("trips") ?: return 0
        val db = writableDatabase
        var saved = 0
        db.beginTransaction()
        try {
            for (i in 0 until trips.length()) {
                val t = trips.optJSONObject(i) ?: continue
                // optString gives "" for a missing id, and ifEmpty turns that into a skip.
                val id = t.optString("id").ifEmpty { null } ?: continue
                val kinetic = t.optJSONObject("kinetic")
                val start = coordinates(t.optJSONObject("startPosition"))
                val stop = coordinates(t.optJSONObject("stopPosition"))
                val cv = ContentValues().apply {
                    put("id", id)
                    put("vin", vin)
                    // An unparseable or missing date is stored as 0. Such trips sort last in
                    // trips() and prune() never removes them.
                    put("startedAt", isoToMillis(t.optString("startedAt")))
                    put("stoppedAt", isoToMillis(t.optString("stoppedAt")))
                    put("duration", t.optLong("duration", 0))
                    put("distance", t.optDouble("distance", 0.0))
                    if (t.has("startMileage")) put("startMileage", t.optDouble("startMileage"))
                    if (kinetic != null) {
                        if (kinetic.has("avgSpeed")) put("avgSpeed", kinetic.optDouble("avgSpeed"))
                        if (kinetic.has("maxSpeed")) put("maxSpeed", kinetic.optDouble("maxSpeed"))
                    }
                    start?.let { put("startLat", it.first); put("startLon", it.second) }
                    stop?.let { put("stopLat", it.first); put("stopLon", it.second) }
                    // A trip without a done flag is stored as finished.
                    put("done", if (t.optBoolean("done", true)) 1 else 0)
                    put("payload", t.toString())
                    put("savedAt", System.currentTimeMillis())
                }
                // The key is (vin, id), so the same id under another VIN is a separate row. A
                // replace also refreshes savedAt.
                db.insertWithOnConflict(T_TRIP, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                saved++
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return saved
    }

    /** One stored trip. */
    data class Trip(
        val id: String,
        val startedAt: Long,
        val stoppedAt: Long,
        val durationSeconds: Long,
        val distanceKm: Double,
        val startMileage: Double?,
        val avgSpeed: Double?,
        val maxSpeed: Double?,
        val startLat: Double?,
        val startLon: Double?,
        val stopLat: Double?,
        val stopLon: Double?,
        val done: Boolean,
        val payload: JSONObject,
    )

    /** Stored trips for [vin], newest first. */
    fun trips(vin: String, limit: Int = 100): List<Trip> {
        val out = ArrayList<Trip>()
        readableDatabase.rawQuery(
            "SELECT id, startedAt, stoppedAt, duration, distance, startMileage, " +
                "avgSpeed, maxSpeed, startLat, startLon, stopLat, stopLon, done, payload " +
                "FROM $T_TRIP WHERE vin = ? ORDER BY startedAt DESC LIMIT ?",
            arrayOf(vin, limit.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                out += Trip(
                    id = c.getString(0),
                    startedAt = c.getLong(1),
                    stoppedAt = c.getLong(2),
                    durationSeconds = c.getLong(3),
                    distanceKm = c.getDouble(4),
                    startMileage = nullableDouble(c, 5),
                    avgSpeed = nullableDouble(c, 6),
                    maxSpeed = nullableDouble(c, 7),
                    startLat = nullableDouble(c, 8),
                    startLon = nullableDouble(c, 9),
                    stopLat = nullableDouble(c, 10),
                    stopLon = nullableDouble(c, 11),
                    done = c.getInt(12) == 1,
                    payload = runCatching { JSONObject(c.getString(13)) }.getOrDefault(JSONObject()),
                )
            }
        }
        return out
    }

    private fun nullableDouble(c: Cursor, i: Int): Double? =
        if (c.isNull(i)) null else c.getDouble(i)

    fun tripCount(vin: String): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM $T_TRIP WHERE vin = ?", arrayOf(vin))
            .use { if (it.moveToFirst()) it.getInt(0) else 0 }


    // ── retention ────────────────────────────────────────────────────────────

    /**
     * Drop rows past their retention horizon: 3 months of sensor state, 1 month of
     * sync log, 12 months of trips.
     */
    fun prune(now: Long = System.currentTimeMillis()) {
        val db = writableDatabase
        // Pruning can delete a sensor's only remaining event, so lastValues() loses it and the
        // next recordChanges() stores that value again even if it has not changed.
        db.delete(T_EVENT, "at < ?", arrayOf((now - EVENT_RETENTION_MS).toString()))
        db.delete(T_SYNC, "at < ?", arrayOf((now - SYNC_RETENTION_MS).toString()))
        // A trip with startedAt=0 (no parseable date) is never pruned.
        db.delete(
            T_TRIP,
            "startedAt > 0 AND startedAt < ?",
            arrayOf((now - TRIP_RETENTION_MS).toString()),
        )
    }

    /** Wipe everything for one VIN. */
    fun clear(vin: String) {
        val db = writableDatabase
        // Only rows for this VIN are removed. Other vehicles stay intact.
        db.delete(T_EVENT, "vin = ?", arrayOf(vin))
        db.delete(T_TRIP, "vin = ?", arrayOf(vin))
        db.delete(T_SYNC, "vin = ?", arrayOf(vin))
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    /** GeoJSON Point → (lat, lon). */
    private fun coordinates(position: JSONObject?): Pair<Double, Double>? {
        val coords = position?.optJSONArray("coordinates") ?: return null
        if (coords.length() < 2) return null
        // GeoJSON stores positions as [lon, lat], so index 1 is latitude: [2.35, 48.85] becomes
        // (48.85, 2.35).
        return coords.optDouble(1) to coords.optDouble(0)
    }

    private fun isoToMillis(iso: String?): Long {
        if (iso.isNullOrBlank()) return 0L
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
        )
        for (p in patterns) {
            try {
                // A new formatter is built on each attempt because SimpleDateFormat is not
                // thread-safe and this can run from any caller thread.
                val df = SimpleDateFormat(p, Locale.US)
                // The 'Z' patterns match the letter literally and carry no offset, so without UTC
                // the parse would use the device time zone. The XXX patterns read the offset from
                // the text.
                if (p.endsWith("'Z'")) df.timeZone = TimeZone.getTimeZone("UTC")
                // A null parse result moves on to the next pattern, just as a thrown parse error
                // does.
                return df.parse(iso)?.time ?: continue
            } catch (_: Exception) {
                // try next format
            }
        }
        // 0 is the sentinel for "no date", and prune() relies on it.
        return 0L
    }

    companion object {
        private const val NAME = "vehicle_history.db"
        private const val VERSION = 1

        private const val T_EVENT = "sensor_event"
        private const val T_TRIP = "trip"
        private const val T_SYNC = "sync_log"

        // Retention horizons: sensor state 3 months, trips 12 months, sync log 1 month.
        private const val EVENT_RETENTION_MS = 90L * 86_400_000
        /**
         * The L suffix keeps the product in Long. 30 × 86,400,000 = 2,592,000,000, which exceeds
         * Int's 2,147,483,647.
         */
        private const val SYNC_RETENTION_MS = 30L * 86_400_000
        private const val TRIP_RETENTION_MS = 365L * 86_400_000

        @Volatile private var instance: HistoryDb? = null

        fun get(ctx: Context): HistoryDb = instance ?: synchronized(this) {
            instance ?: HistoryDb(ctx).also { instance = it }
        }
    }
}
