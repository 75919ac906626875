/*
 * Keeps per-vehicle user settings (display name, prompt flag, hidden sensors, default data tab,
 * image key) in one JSON document per VIN. Every setter reads the whole document, changes one key
 * and writes it back, so the other keys are kept. A missing file reads as an empty object, so each
 * getter returns its default. `migrateLegacy` copies values from older SharedPreferences stores
 * into these documents once per install.
 */
package com.poc.stellantis.core.store

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Per-vehicle user preferences kept together in one `prefs.json` per VIN
 * under [LocalStore.vehicleDir], with keys `name`, `prompted`,
 * `hiddenSensors` (array), `defaultDataTab` (int) and `imageKey` (string).
 */
class VehiclePrefs(ctx: Context, private val customerId: String?) {
  /**
   * Only the application context is kept, so the prefs object does not hold on to an Activity.
   */
  private val appCtx = ctx.applicationContext

  private fun file(vin: String) = File(LocalStore.vehicleDir(appCtx, customerId, vin), FILE)

  /**
   * A missing file gives an empty object, so the first setter call creates the document.
   */
  private fun read(vin: String): JSONObject = LocalStore.readJson(file(vin)) ?: JSONObject()
  private fun write(vin: String, doc: JSONObject) { LocalStore.writeJson(file(vin), doc) }

  // --- name -----------------------------------------------------------------

  fun name(vin: String): String? = read(vin).optStringOrNull(K_NAME)?.trim()?.takeIf { it.isNotEmpty() }
  fun setName(vin: String, value: String) {
    // Saving a name also sets the prompted flag, so the user is not asked again. The name is
    // trimmed here and again when read.
    write(vin, read(vin).put(K_NAME, value.trim()).put(K_PROMPTED, true))
  }
  fun wasPrompted(vin: String): Boolean = read(vin).optBoolean(K_PROMPTED, false)
  fun markPrompted(vin: String) { write(vin, read(vin).put(K_PROMPTED, true)) }
  fun resolveName(vin: String, fallback: String): String = name(vin) ?: fallback

  // --- sensor visibility ----------------------------------------------------

  fun hidden(vin: String): Set<String> {
    val arr = read(vin).optJSONArray(K_HIDDEN) ?: return emptySet()
    // Empty or non-string entries are dropped. Duplicates collapse in the set.
    return (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotEmpty() } }.toSet()
  }
  fun isHidden(vin: String, sensorKey: String): Boolean = hidden(vin).contains(sensorKey)
  /**
   * Hiding a key that is already hidden, or showing one that is not hidden, rewrites the file with
   * the same contents.
   */
  fun hide(vin: String, sensorKey: String) = setHidden(vin, hidden(vin) + sensorKey)
  fun show(vin: String, sensorKey: String) = setHidden(vin, hidden(vin) - sensorKey)
  fun showAll(vin: String) = setHidden(vin, emptySet())
  private fun setHidden(vin: String, keys: Set<String>) {
    // Keys are written sorted, so the same set always gives the same array.
    val arr = JSONArray(); keys.sorted().forEach { arr.put(it) }
    write(vin, read(vin).put(K_HIDDEN, arr))
  }

  // --- data screen default tab ----------------------------------------------

  fun defaultDataTab(vin: String): Int = read(vin).optInt(K_DATA_TAB, 0)
  /**
   * Any index is stored as given. There is no range check against the tabs.
   */
  fun setDefaultDataTab(vin: String, index: Int) { write(vin, read(vin).put(K_DATA_TAB, index)) }

  // --- cached vehicle image key ---------------------------------------------

  fun cachedImageKey(vin: String): String? = read(vin).optStringOrNull(K_IMAGE_KEY)
  @Throws(JSONException::class)
  fun setCachedImageKey(vin: String, key: String) { write(vin, read(vin).put(K_IMAGE_KEY, key)) }

  // --- one-time migration from the legacy SharedPreferences layout -----------

  /**
   * Folds values stored under the legacy SharedPreferences keys into the
   * per-vehicle JSON. Runs once, guarded by a flag in the migration prefs;
   * a name or hidden-sensor list already in the JSON is kept. The legacy
   * entries are left in place.
   */
  fun migrateLegacy(vins: Collection<String>) {
    val migrationPrefs = appCtx.getSharedPreferences(MIGRATION_PREFS, Context.MODE_PRIVATE)
    // After the flag is set, later calls return at once, even with VINs that were never migrated.
    if (migrationPrefs.getBoolean(K_MIGRATED, false)) return
    val namePrefs = appCtx.getSharedPreferences("vehicle_names", Context.MODE_PRIVATE)
    val hiddenPrefs = appCtx.getSharedPreferences("sensor_visibility", Context.MODE_PRIVATE)
    for (vin in vins) {
      val current = read(vin)
      val legacyName = namePrefs.getString("name_$vin", null)?.trim()?.takeIf { it.isNotEmpty() }
      // A name already present in the JSON wins over the legacy one.
      if (legacyName != null && !current.has(K_NAME)) current.put(K_NAME, legacyName)
      // A legacy prompted flag only ever sets the flag to true. It never clears it.
      if (namePrefs.getBoolean("prompted_$vin", false)) current.put(K_PROMPTED, true)
      val legacyHidden = hiddenPrefs.getStringSet("hidden_$vin", null)
      if (!legacyHidden.isNullOrEmpty() && !current.has(K_HIDDEN)) {
        val arr = JSONArray(); legacyHidden.sorted().forEach { arr.put(it) }
        current.put(K_HIDDEN, arr)
      }
      // VINs with nothing stored and nothing migrated get no file written.
      if (current.length() > 0) write(vin, current)
    }
    // The flag is written with `apply`, which saves it in the background, after the loop has
    // handled every VIN.
    migrationPrefs.edit().putBoolean(K_MIGRATED, true).apply()
  }

  companion object {
    private const val FILE = "prefs.json"
    private const val K_NAME = "name"
    private const val K_PROMPTED = "prompted"
    private const val K_HIDDEN = "hiddenSensors"
    private const val K_DATA_TAB = "defaultDataTab"
    private const val K_IMAGE_KEY = "imageKey"
    private const val MIGRATION_PREFS = "store_migration"
    private const val K_MIGRATED = "legacy_prefs_v1"
  }
}
