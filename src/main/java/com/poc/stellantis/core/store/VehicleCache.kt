/*
 * Caches one account's vehicle data as JSON files on disk, using `LocalStore` for the directory
 * layout and for reading and writing files. Status and maintenance records are stamped with the
 * time they were saved. Saving the account's vehicle list also rewrites each vehicle's own per-VIN
 * record, so the two loaders agree after a list save. Each loader returns null or an empty list
 * when the file or its expected top-level value is absent, rather than throwing.
 */
package com.poc.stellantis.core.store

import android.content.Context
import com.poc.stellantis.net.StellantisApi.Maintenance
import com.poc.stellantis.net.StellantisApi.Vehicle
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * On-disk cache of vehicle data.
 *
 * Layout (under [LocalStore.vehicleDir]):
 *   - status.json      — last status payload + when it was received
 *   - vehicle.json     — last known vehicle info
 *   - maintenance.json — last known maintenance data
 */
class VehicleCache(ctx: Context, private val customerId: String?) {
  /**
   * Only the application context is kept, so the cache does not hold on to an Activity.
   */
  private val appCtx = ctx.applicationContext

  /**
   * Every per-VIN file sits in this directory, which is scoped by both the customer and the VIN.
   */
  private fun dir(vin: String) = LocalStore.vehicleDir(appCtx, customerId, vin)

  // --- status -------------------------------------------------------------

  data class CachedStatus(val status: JSONObject, val receivedAt: Long)

  fun saveStatus(vin: String, status: JSONObject) {
    // The payload is wrapped with its receive time, so a later load can tell how old the status
    // is.
    val doc = JSONObject().put(K_RECEIVED_AT, System.currentTimeMillis()).put(K_PAYLOAD, status)
    LocalStore.writeJson(File(dir(vin), FILE_STATUS), doc)
  }

  fun loadStatus(vin: String): CachedStatus? {
    val doc = LocalStore.readJson(File(dir(vin), FILE_STATUS)) ?: return null
    // A file that lacks a `payload` object counts as no cache at all.
    val payload = doc.optJSONObject(K_PAYLOAD) ?: return null
    // A missing timestamp reads as 0, which makes the entry look older than any real save.
    return CachedStatus(payload, doc.optLong(K_RECEIVED_AT, 0L))
  }

  // --- vehicle ------------------------------------------------------------

  @Throws(JSONException::class)
  fun saveVehicle(v: Vehicle) {
    // Nullable fields are written as JSON null rather than left out, and `optStringOrNull` reads
    // them back as null.
    val doc = JSONObject()
      .put("id", v.id)
      .put("vin", v.vin)
      .put("motorization", v.motorization)
      .put("pictureUrl", v.pictureUrl ?: JSONObject.NULL)
      .put("brand", v.brand ?: JSONObject.NULL)
      .put("model", v.model ?: JSONObject.NULL)
    LocalStore.writeJson(File(dir(v.vin), FILE_VEHICLE), doc)
  }

  fun loadVehicle(vin: String): Vehicle? {
    val doc = LocalStore.readJson(File(dir(vin), FILE_VEHICLE)) ?: return null
    return Vehicle(
      id = doc.optString("id"),
      vin = doc.optString("vin", vin),
      motorization = doc.optString("motorization"),
      pictureUrl = doc.optStringOrNull("pictureUrl"),
      brand = doc.optStringOrNull("brand"),
      model = doc.optStringOrNull("model"),
    )
  }

  // --- vehicle list (account-scoped) --------------------------------------

  /**
   * The vehicle list is account-level (not per-VIN), so it lives at
   * `<account>/vehicles.json`.
   */
  fun saveVehicleList(list: List<Vehicle>) {
    val arr = JSONArray()
    list.forEach { v ->
      arr.put(
        JSONObject()
          .put("id", v.id).put("vin", v.vin)
          .put("motorization", v.motorization)
          .put("pictureUrl", v.pictureUrl ?: JSONObject.NULL)
          .put("brand", v.brand ?: JSONObject.NULL)
          .put("model", v.model ?: JSONObject.NULL),
      )
      // Each list entry also gets its own per-VIN file, so a later `loadVehicle` returns the same
      // data as the list.
      saveVehicle(v) // keep the per-VIN record fresh too
    }
    // The list file lives in the account directory rather than under any VIN.
    LocalStore.writeJson(File(LocalStore.accountDir(appCtx, customerId), FILE_LIST),
      JSONObject().put(K_VEHICLES, arr))
  }

  fun loadVehicleList(): List<Vehicle> {
    val doc = LocalStore.readJson(File(LocalStore.accountDir(appCtx, customerId), FILE_LIST)) ?: return emptyList()
    val arr = doc.optJSONArray(K_VEHICLES) ?: return emptyList()
    // Entries that are not JSON objects are skipped, so a damaged element shortens the list
    // instead of failing the whole load.
    return (0 until arr.length()).mapNotNull { i ->
      val o = arr.optJSONObject(i) ?: return@mapNotNull null
      Vehicle(
        id = o.optString("id"), vin = o.optString("vin"),
        motorization = o.optString("motorization"),
        pictureUrl = o.optStringOrNull("pictureUrl"),
        brand = o.optStringOrNull("brand"), model = o.optStringOrNull("model"),
      )
    }
  }

  // --- maintenance --------------------------------------------------------

  fun saveMaintenance(vin: String, m: Maintenance) {
    val doc = JSONObject()
      .put(K_RECEIVED_AT, System.currentTimeMillis())
      .put("daysBefore", m.daysBefore ?: JSONObject.NULL)
      .put("mileageBefore", m.mileageBefore ?: JSONObject.NULL)
    LocalStore.writeJson(File(dir(vin), FILE_MAINTENANCE), doc)
  }

  fun loadMaintenance(vin: String): Maintenance? {
    val doc = LocalStore.readJson(File(dir(vin), FILE_MAINTENANCE)) ?: return null
    // A non-null value that is not a number makes `optInt` return 0, not null.
    val days = if (doc.isNull("daysBefore")) null else doc.optInt("daysBefore")
    val miles = if (doc.isNull("mileageBefore")) null else doc.optDouble("mileageBefore")
    val m = Maintenance(days, miles)
    // A record that `Maintenance.isEmpty` rejects is reported as no cache.
    return if (m.isEmpty) null else m
  }

  companion object {
    private const val K_RECEIVED_AT = "receivedAt"
    private const val K_PAYLOAD = "payload"
    private const val K_VEHICLES = "vehicles"
    private const val FILE_STATUS = "status.json"
    private const val FILE_VEHICLE = "vehicle.json"
    private const val FILE_MAINTENANCE = "maintenance.json"
    private const val FILE_LIST = "vehicles.json"
  }
}

/**
 * Treats a missing key, a JSON null and an empty string alike and returns null for all three.
 */
fun JSONObject.optStringOrNull(key: String): String? =
  if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null
