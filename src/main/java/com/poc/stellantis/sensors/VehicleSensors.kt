/*
 * Turns a vehicle status JSON object and a trips JSON object into labelled display readings with
 * French labels and units. Each sensor is declared as a list of path segments that resolve walks
 * through the status. buildReadings handles the numeric definitions first, then the binary ones,
 * then door openings, fog lights and GPS position, and skips any definition whose engine set
 * excludes the given motorization. Alongside the ordered Reading list it fills a flat values map
 * and copies it into the caller's previous map, so the next call can fall back on the last valid
 * mileage. buildTripReadings reads only the last trip of an embedded list.
 */
package com.poc.stellantis.sensors

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chemins et calculs des capteurs du véhicule.
 */
object VehicleSensors {

    // ---- Parcours de chemin dans le JSON ----
    sealed class Seg {
        /**
         * Looks up a field of the current JSONObject; as the first segment of a path it is read
         * from the root.
         */
        data class Key(val key: String) : Seg()
        /**
         * Takes an element of the current JSONArray by position; a position past the end resolves
         * to null.
         */
        data class Index(val idx: Int) : Seg()
        /**
         * Walks the current array and keeps the first object whose field, read with optString,
         * equals value exactly and case-sensitively; later matches are ignored.
         */
        data class Match(val field: String, val value: String) : Seg() // cherche dans une liste
    }

    /**
     * Selects the entry of the energies array whose type is Electric.
     */
    private fun elecMatch() = Seg.Match("type", "Electric")
    /**
     * Selects the entry of the energies array whose type is Fuel; the thermal definitions rely on
     * it.
     */
    private fun thermMatch() = Seg.Match("type", "Fuel")
    /**
     * Builds a mixed path: a String becomes Key, an Int becomes Index, a Seg is kept. Any other
     * type throws, and since the definition lists call this while the object initialises, the
     * throw would happen on first access to VehicleSensors.
     */
    private fun path(vararg s: Any): List<Seg> = s.map {
        when (it) {
            is String -> Seg.Key(it)
            is Int -> Seg.Index(it)
            is Seg -> it
            else -> error("segment invalide")
        }
    }

    /** Résout un chemin ; retourne null si absent. Les segments M cherchent dans une liste. */
    fun resolve(root: JSONObject, segs: List<Seg>): Any? {
        // With an empty segment list the root itself is returned.
        var node: Any? = root
        var first = true
        for (seg in segs) {
            // The first segment is always read from the root. If it is not a Key, node becomes
            // null and the whole path resolves to null.
            if (first) {
                node = (seg as? Seg.Key)?.let { root.opt(it.key) }; first = false
            } else {
                // A segment applied to the wrong container type, such as Index on an object,
                // yields null through the safe casts instead of throwing.
                node = when (seg) {
                    is Seg.Key -> (node as? JSONObject)?.opt(seg.key)
                    is Seg.Index -> (node as? JSONArray)?.opt(seg.idx)
                    is Seg.Match -> {
                        val arr = node as? JSONArray
                        var found: JSONObject? = null
                        if (arr != null) for (i in 0 until arr.length()) {
                            val o = arr.optJSONObject(i)
                            if (o != null && o.optString(seg.field) == seg.value) { found = o; break }
                        }
                        found
                    }
                }
            }
            // JSON null is treated like a missing field, so callers only ever receive a real value
            // or Kotlin null.
            if (node == null || node === JSONObject.NULL) return null
        }
        return node
    }

    // ---- Définitions des capteurs ----
    private fun keyPath(vararg k: String) = k.map { Seg.Key(it) }

    /**
     * One numeric sensor: where its value and timestamp live in the status, and under which
     * motorization values it is shown.
     */
    private data class NumDef(
        val key: String, val label: String, val category: String, val unit: String,
        val valuePath: List<Seg>, val updatedPath: List<Seg>,
        val engines: Set<String> = emptySet() // vide = toujours visible
    )

    /**
     * One on/off sensor: the raw value is shown and also compared with onValue, ignoring case, to
     * decide OUI or NON.
     */
    private data class BinDef(
        val key: String, val label: String, val valuePath: List<Seg>, val updatedPath: List<Seg>,
        val onValue: String, val engines: Set<String> = emptySet()
    )

    /**
     * Category names are the grouping labels carried by each Reading.
     */
    private const val CAT_GENERAL = "Général"
    private const val CAT_ELEC = "Batterie / Électrique"
    private const val CAT_FUEL = "Carburant / Thermique"
    private const val CAT_POS = "Position"
    private const val CAT_STATE = "États"

    /**
     * Motorization sets that are matched exactly against the motorization argument of
     * buildReadings.
     */
    private val ELEC_HYB = setOf("Electric", "Hybrid")
    private val THERM_HYB = setOf("Thermic", "Hybrid")
    private val ELEC_ONLY = setOf("Electric")

    /**
     * Order matters: autonomy comes before battery because the battery case reads
     * values["autonomy"] that was stored earlier in the same loop.
     */
    private val NUM_DEFS = listOf(
        NumDef("service_battery_voltage", "Batterie de servitude", CAT_GENERAL, "%", keyPath("battery", "voltage"), keyPath("battery", "createdAt")),
        NumDef("temperature", "Température extérieure", CAT_GENERAL, "°C", keyPath("environment", "air", "temp"), keyPath("environment", "air", "createdAt")),
        NumDef("mileage", "Kilométrage", CAT_GENERAL, "km", keyPath("odometer", "mileage"), keyPath("odometer", "createdAt")),
        NumDef("speed", "Vitesse", CAT_GENERAL, "km/h", keyPath("kinetic", "speed"), keyPath("kinetic", "createdAt")),

        NumDef("autonomy", "Autonomie électrique", CAT_ELEC, "km", path("energies", elecMatch(), "autonomy"), path("energies", elecMatch(), "updatedAt")),
        NumDef("battery", "Niveau batterie", CAT_ELEC, "%", path("energies", elecMatch(), "level"), path("energies", elecMatch(), "updatedAt"), ELEC_HYB),
        NumDef("battery_health_resistance", "SOH résistance", CAT_ELEC, "%", path("energies", elecMatch(), "extension", "electric", "battery", "health", "resistance"), path("energies", elecMatch(), "updatedAt"), ELEC_HYB),
        NumDef("battery_health_capacity", "SOH capacité", CAT_ELEC, "%", path("energies", elecMatch(), "extension", "electric", "battery", "health", "capacity"), path("energies", elecMatch(), "updatedAt"), ELEC_HYB),
        NumDef("battery_charging_rate", "Vitesse de recharge", CAT_ELEC, "km/h", path("energies", elecMatch(), "extension", "electric", "charging", "chargingRate"), path("energies", elecMatch(), "updatedAt"), ELEC_HYB),
        NumDef("battery_charging_type", "Type de charge", CAT_ELEC, "", path("energies", elecMatch(), "extension", "electric", "charging", "chargingMode"), path("energies", elecMatch(), "updatedAt"), ELEC_HYB),
        NumDef("battery_charging_end", "Fin de charge estimée", CAT_ELEC, "", path("energies", elecMatch(), "extension", "electric", "charging", "remainingTime"), path("energies", elecMatch(), "updatedAt"), ELEC_HYB),
        NumDef("time_battery_charging_start", "Heure de charge différée", CAT_ELEC, "", path("energies", elecMatch(), "extension", "electric", "charging", "nextDelayedTime"), path("energies", elecMatch(), "updatedAt"), ELEC_HYB),
        NumDef("battery_capacity", "Capacité batterie", CAT_ELEC, "kWh", path("energies", elecMatch(), "extension", "electric", "battery", "load", "capacity"), path("energies", elecMatch(), "updatedAt"), ELEC_ONLY),
        NumDef("battery_residual", "Énergie résiduelle", CAT_ELEC, "kWh", path("energies", elecMatch(), "extension", "electric", "battery", "load", "residual"), path("energies", elecMatch(), "updatedAt"), ELEC_ONLY),

        NumDef("fuel", "Niveau carburant", CAT_FUEL, "%", path("energies", thermMatch(), "level"), path("energies", thermMatch(), "updatedAt"), THERM_HYB),
        NumDef("fuel_autonomy", "Autonomie carburant", CAT_FUEL, "km", path("energies", thermMatch(), "autonomy"), path("energies", thermMatch(), "updatedAt"), THERM_HYB),
        NumDef("fuel_consumption_total", "Consommation totale", CAT_FUEL, "L", path("energies", thermMatch(), "extension", "fuel", "consumptions", "total"), path("energies", thermMatch(), "updatedAt"), THERM_HYB),
        NumDef("fuel_consumption_instant", "Consommation instantanée", CAT_FUEL, "L/100km", path("energies", thermMatch(), "extension", "fuel", "consumptions", "instant"), path("energies", thermMatch(), "updatedAt"), THERM_HYB),
        NumDef("coolant_temperature", "Température liquide de refroidissement", CAT_FUEL, "°C", path("engines", 0, "extension", "thermic", "coolant", "temp"), path("engines", 0, "createdAt"), THERM_HYB),
        NumDef("oil_temperature", "Température huile", CAT_FUEL, "°C", path("engines", 0, "extension", "thermic", "oil", "temp"), path("engines", 0, "createdAt"), THERM_HYB),
        NumDef("air_temperature", "Température air admission", CAT_FUEL, "°C", path("engines", 0, "extension", "thermic", "air", "temp"), path("engines", 0, "createdAt"), THERM_HYB),
    )

    /**
     * Each entry is skipped entirely when its value is missing, unlike numeric sensors, which
     * still record a null in values.
     */
    private val BIN_DEFS = listOf(
        BinDef("moving", "En mouvement", keyPath("kinetic", "moving"), keyPath("kinetic", "createdAt"), "true"),
        BinDef("doors", "Portes déverrouillées", keyPath("doorsState", "lockedStates"), keyPath("doorsState", "createdAt"), "Unlocked"),
        BinDef("battery_plugged", "Câble branché", path("energies", elecMatch(), "extension", "electric", "charging", "plugged"), path("energies", elecMatch(), "updatedAt"), "true", ELEC_HYB),
        BinDef("battery_charging", "Charge en cours", path("energies", elecMatch(), "extension", "electric", "charging", "status"), path("energies", elecMatch(), "updatedAt"), "InProgress", ELEC_HYB),
        BinDef("engine", "Contact mis", keyPath("ignition", "type"), keyPath("ignition", "createdAt"), "StartUp"),
        BinDef("preconditioning", "Préconditionnement actif", keyPath("preconditioning", "airConditioning", "status"), keyPath("preconditioning", "airConditioning", "createdAt"), "Enabled"),
        BinDef("alarm", "Alarme active", keyPath("alarm", "status", "activation"), keyPath("alarm", "status", "createdAt"), "Active"),
        BinDef("privacy", "Confidentialité désactivée", keyPath("privacy", "state"), keyPath("privacy", "createdAt"), "None"),
        BinDef("daylight", "Jour", keyPath("environment", "luminosity", "day"), keyPath("environment", "luminosity", "createdAt"), "true"),
    )

    // ---- Résultat de calcul d'un capteur ----
    data class Reading(val category: String, val key: String, val label: String, val value: String, val unit: String, val updatedAt: String?)
    /**
     * values holds each sensor key, key_on flags for binaries, opening.<identifier> entries,
     * openings_ids, fog_count, fog_list, latitude and longitude.
     */
    data class Snapshot(val readings: List<Reading>, val values: Map<String, Any?>)

    /**
     * Country codes are compared after uppercasing; for these, engine temperatures are converted
     * from Fahrenheit to Celsius.
     */
    private val FAHRENHEIT_COUNTRIES = setOf("US", "BS", "BZ", "KY", "PW", "FM", "MH", "GU", "MP", "AS", "VI", "LR", "MM")
    /**
     * Converts metres per second to km/h: 10 m/s gives 36 km/h.
     */
    private const val MS_TO_KMH = 3.6

    /**
     * Construit les capteurs depuis un statut + pays.
     * `previous` = dernières valeurs connues, pour le repli kilométrage.
     */
    fun buildReadings(status: JSONObject, countryCode: String, motorization: String,
                      previous: MutableMap<String, Any?> = HashMap()): Snapshot {
        // Readings follow definition order, so the UI order is the order of NUM_DEFS, BIN_DEFS,
        // then position.
        val readings = mutableListOf<Reading>()
        val values = HashMap<String, Any?>()
        // For example, "us" matches because of uppercase().
        val fahrenheit = countryCode.uppercase() in FAHRENHEIT_COUNTRIES

        for (d in NUM_DEFS) {
            // An empty engine set means no filtering; otherwise a motorization such as Thermic
            // drops every ELEC_ONLY and ELEC_HYB entry.
            if (d.engines.isNotEmpty() && motorization !in d.engines) continue
            var raw = resolve(status, d.valuePath)
            val updated = resolve(status, d.updatedPath)?.toString()
            // Computed before the value checks, so the timestamp is formatted even for sensors
            // that are then skipped.
            val ageStr = prettyTime(updated)

            // Repli kilométrage : champ odometer absent ou nul → dernière valeur valide
            if (d.key == "mileage") {
                // A non-numeric mileage string gives a null v with a non-null raw, so it does not
                // trigger the fallback.
                val v = asDouble(raw)
                // Both a missing field and a numeric zero count as invalid. If previous holds
                // 45210 and the status says 0, 45210 is shown and stored again, so the fallback
                // survives into the next call.
                if (raw == null || (v != null && v == 0.0)) {
                    val prev = asDouble(previous["mileage"])
                    if (prev != null && prev > 0) raw = prev
                }
            }

            // A missing value still records a null under the key, which later overwrites the key
            // in previous through putAll.
            if (raw == null) { values[d.key] = null; continue }
            val str: String = when (d.key) {
                "battery_residual", "battery_capacity" -> {
                    // A non-numeric value skips the reading without writing the key to values,
                    // which differs from the null case above.
                    val wh = asDouble(raw) ?: continue
                    // Values under 1 Wh are treated as absent. Otherwise 52000 Wh is stored as
                    // 52.0 and shown as "52".
                    if (wh < 1) { values[d.key] = null; continue }
                    val kwh = wh / 1000.0; values[d.key] = kwh; fmt(kwh, 2)
                }
                "air_temperature", "coolant_temperature", "oil_temperature" -> {
                    var c = asDouble(raw) ?: continue
                    // In a listed country, 212 is read as Fahrenheit and becomes 100, shown as
                    // "100".
                    if (fahrenheit) c = (c - 32) * 5.0 / 9.0
                    values[d.key] = c; fmt(c, 1)
                }
                "battery_charging_type" -> {
                    values[d.key] = raw
                    // Known modes are translated; any other value is shown lowercased, while
                    // values keeps the raw value.
                    when (raw.toString().lowercase()) { "no" -> "Aucune"; "slow" -> "Lente"; "quick" -> "Rapide"; else -> raw.toString().lowercase() }
                }
                "battery_charging_end" -> {
                    // An unparsable duration skips the reading. With PT1H45M at 22:30, the end
                    // shown is 00:15 on the following day.
                    val m = parsePt(raw.toString()) ?: continue
                    val end = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, m.first); add(Calendar.MINUTE, m.second) }.time
                    values[d.key] = raw
                    SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE).format(end)
                }
                "time_battery_charging_start" -> {
                    // Seconds are dropped, so PT7H30M and PT7H30M20S both give "07:30".
                    val m = parsePt(raw.toString()) ?: continue
                    values[d.key] = raw
                    String.format(Locale.US, "%02d:%02d", m.first, m.second)
                }
                "battery" -> {
                    // The level is truncated, so 95.7 becomes 95.
                    var lvl = asDouble(raw)?.toInt() ?: continue
                    val autonomy = asDouble(values["autonomy"])
                    // Only a level above 90 with an autonomy of exactly 0 is forced to 0. A
                    // missing autonomy is null and leaves the level unchanged.
                    if (lvl > 90 && autonomy == 0.0) lvl = 0   // niveau élevé mais autonomie nulle : ramené à 0
                    values[d.key] = lvl; lvl.toString()
                }
                "fuel_consumption_total" -> {
                    // The raw total is divided by 100, so 1234 is shown as "12.34" with unit L.
                    val ml = asDouble(raw) ?: continue
                    val l = ml / 100.0; values[d.key] = l; fmt(l, 2)
                }
                else -> { values[d.key] = raw; asDouble(raw)?.let { fmt(it, 2) } ?: raw.toString().lowercase() }
            }
            // Both charge-time sensors are already formatted as clock times, so their unit is
            // blanked.
            val displayUnit = if (d.key == "battery_charging_end" || d.key == "time_battery_charging_start") "" else d.unit
            readings += Reading(d.category, d.key, d.label, str, displayUnit, ageStr)
        }

        // Binaires (valeur et valeur_on)
        for (d in BIN_DEFS) {
            // Binary entries use the same motorization filter as numeric ones.
            if (d.engines.isNotEmpty() && motorization !in d.engines) continue
            val raw = resolve(status, d.valuePath) ?: continue
            val updated = resolve(status, d.updatedPath)?.toString()
            val age = prettyTime(updated)
            // For an array, one matching element is enough: ["Locked","Unlocked"] with onValue
            // Unlocked gives true.
            val on: Boolean = if (raw is JSONArray) {
                (0 until raw.length()).any { raw.optString(it).equals(d.onValue, ignoreCase = true) }
            } else raw.toString().equals(d.onValue, ignoreCase = true)
            // Arrays are shown and stored as a comma-joined string, for example "OUI   [Locked,
            // Unlocked]".
            val valStr = if (raw is JSONArray) (0 until raw.length()).joinToString(", ") { raw.optString(it) } else raw.toString()
            values[d.key] = if (raw is JSONArray) valStr else raw
            values[d.key + "_on"] = on
            readings += Reading(CAT_STATE, d.key, d.label, "${if (on) "OUI" else "NON"}   [$valStr]", "", age)
        }

        // Détails portes ouvertes
        status.optJSONObject("doorsState")?.optJSONArray("opening")?.let { arr ->
            val ids = mutableListOf<String>()
            // Entries that are not objects are skipped. A missing identifier becomes an empty
            // string both in ids and in the opening. key.
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let {
                ids += it.optString("identifier")
                values["opening.${it.optString("identifier")}"] = it.optString("state")
            }
            // Only set when doorsState.opening exists; consumers can pair each id with
            // openingLabel.
            values["openings_ids"] = ids
        }

        // Feux de brouillard actifs
        status.optJSONObject("lightingSystem")?.optJSONArray("fog")?.let { arr ->
            if (arr.length() > 0) {
                // Only entries whose status is On, in any case, are counted and listed. An empty
                // fog array leaves both keys unset.
                val active = mutableListOf<String>()
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let {
                        if (it.optString("status").equals("On", true))
                            active += lightPositionLabel(it.optString("position"), it.optString("direction"))
                    }
                }
                values["fog_count"] = active.size
                values["fog_list"] = active.joinToString(", ")
            }
        }

        // Position GPS (dérivée de lastPosition GeoJSON)
        status.optJSONObject("lastPosition")?.let { lp ->
            val coords = lp.optJSONObject("geometry")?.optJSONArray("coordinates")
            // GeoJSON stores longitude first, then latitude, then an optional altitude, so index 1
            // is latitude.
            if (coords != null && coords.length() >= 2) {
                val lat = coords.optDouble(1); val lon = coords.optDouble(0)
                values["latitude"] = lat; values["longitude"] = lon
                readings += Reading(CAT_POS, "latitude", "Latitude", lat.toString(), "", null)
                readings += Reading(CAT_POS, "longitude", "Longitude", lon.toString(), "", null)
                // Altitude is formatted with one decimal, so 152.25 gives "152.3".
                if (coords.length() >= 3) readings += Reading(CAT_POS, "elevation", "Altitude", fmt(coords.optDouble(2), 1), "m", null)
            }
            // Heading is rounded to whole degrees, so 87.6 gives "88".
            lp.optJSONObject("properties")?.let { p ->
                if (p.has("heading")) readings += Reading(CAT_POS, "heading", "Cap", fmt(p.optDouble("heading"), 0), "°", null)
            }
        }

        // The caller's map is mutated. With the default argument a fresh map is used, so the
        // mileage fallback only works when the caller keeps passing the same map.
        previous.putAll(values)
        return Snapshot(readings, values)
    }

    /** Facteur de correction des consommations électriques. */
    private const val KWH_CORRECTION = 1.343

    /**
     * Statistiques du dernier trajet. Consos électriques en kWh,
     * multipliées par KWH_CORRECTION si la correction est active.
     */
    fun buildTripReadings(trips: JSONObject, correctionOn: Boolean = false): List<Reading> {
        // Every missing-data branch returns an empty list rather than null.
        val out = mutableListOf<Reading>()
        val arr = trips.optJSONObject("_embedded")?.optJSONArray("trips") ?: return out
        if (arr.length() == 0) return out
        // The last element of the trips array is the one reported.
        val t = arr.optJSONObject(arr.length() - 1) ?: return out
        val cat = "Dernier trajet"
        // A present but non-numeric distance is shown as "0".
        t.opt("distance")?.let { out += Reading(cat, "distance", "Distance", fmt(asDouble(it) ?: 0.0, 2), "km", null) }
        // Duration is in seconds and must be positive: 3725 gives 01:02:05.
        asDouble(t.opt("duration"))?.takeIf { it > 0 }?.let {
            val s = it.toLong(); out += Reading(cat, "duration", "Durée",
                String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60), "", null) }
        // Start mileage is rounded to whole kilometres by fmt with 0 decimals.
        asDouble(t.opt("startMileage"))?.let { out += Reading(cat, "start_mileage", "Kilométrage au départ", fmt(it, 0), "km", null) }
        t.optJSONObject("kinetic")?.let { k ->
            asDouble(k.opt("avgSpeed"))?.takeIf { it > 0 }?.let { out += Reading(cat, "avg_speed", "Vitesse moyenne", fmt(it * MS_TO_KMH, 2), "km/h", null) }
            // Unlike avgSpeed, maxSpeed is formatted as it comes, without the 3.6 factor.
            asDouble(k.opt("maxSpeed"))?.takeIf { it > 0 }?.let { out += Reading(cat, "max_speed", "Vitesse max", fmt(it, 2), "km/h", null) }
        }
        // Each consumption entry makes its own readings, keyed by its type, for example
        // cons_Electric or avg_Fuel.
        t.optJSONArray("energyConsumptions")?.let { ec ->
            for (i in 0 until ec.length()) {
                val c = ec.optJSONObject(i) ?: continue
                val type = c.optString("type"); val elec = type == "Electric"
                // Dividing by 1000 / 1.343 equals multiplying by 1.343 after converting to kWh:
                // 2000 becomes 2.686, shown as "2.69". Any non-Electric type is divided by 100 and
                // labelled in litres.
                val div = if (elec) (if (correctionOn) 1000.0 / KWH_CORRECTION else 1000.0) else 100.0
                val unit = if (elec) "kWh" else "L"; val avgUnit = if (elec) "kWh/100km" else "L/100km"
                val tPart = if (elec) "électrique" else "carburant"
                // Zero or negative results are dropped, so a zero consumption produces no reading.
                asDouble(c.opt("consumption"))?.takeIf { it / div > 0 }?.let {
                    out += Reading(cat, "cons_$type", "Consommation $tPart", fmt(it / div, 2), unit, null) }
                asDouble(c.opt("avgConsumption"))?.takeIf { it / div > 0 }?.let {
                    out += Reading(cat, "avg_$type", "Conso. moyenne $tPart", fmt(it / div, 2), avgUnit, null) }
            }
        }
        return out
    }

    // ---- Traduction technique -> texte naturel ----
    fun openingLabel(identifier: String) = when (identifier) {
        "Hood" -> "capot"; "Trunk" -> "coffre"; "RoofWindow" -> "toit ouvrant"; "RearWindow" -> "lunette arrière"
        "Driver" -> "porte conducteur"; "Passenger" -> "porte passager"; "RearLeft" -> "porte arrière gauche"
        "RearRight" -> "porte arrière droite"; else -> identifier
    }
    /**
     * Anything other than Front is read as rear, and anything other than Left as right, including
     * empty strings.
     */
    fun lightPositionLabel(position: String, direction: String): String {
        val pos = if (position.equals("Front", true)) "avant " else "arrière "
        val dir = if (direction.equals("Left", true)) "gauche" else "droit"
        return pos + dir
    }

    // ---- Utilitaires ----
    private fun asDouble(v: Any?): Double? = when (v) {
        // Booleans are never numbers. Other objects are parsed from their text, so a JSON value
        // that prints as "12" gives 12.0.
        null -> null; is Number -> v.toDouble(); is String -> v.toDoubleOrNull(); is Boolean -> null
        else -> v.toString().toDoubleOrNull()
    }

    /**
     * NaN fails the whole-number test and is formatted as "NaN".
     */
    private fun fmt(v: Double, decimals: Int): String {
        // Whole values print without decimals, so 3.0 gives "3". Otherwise trailing zeros after
        // the decimal point are trimmed: 12.50 gives "12.5", while 270.4 rounded to 0 gives "270".
        if (v == v.toLong().toDouble()) return v.toLong().toString()
        val s = String.format(Locale.US, "%.${decimals}f", v)
        // The check on '.' matters: with 0 decimals "270" has no point, and trimming zeros would
        // otherwise turn it into "27".
        return if ('.' in s) s.trimEnd('0').trimEnd('.') else s
    }

    /**
     * Null or blank input is returned as it is. Any parse failure returns the original string
     * instead of throwing.
     */
    fun prettyTime(iso: String?): String? {
        if (iso.isNullOrBlank()) return iso
        return try {
            // Fractional seconds are removed first, so 2024-01-05T10:15:30.123Z becomes 10:15:30Z
            // before parsing.
            var clean = iso.trim().replace(Regex("\\.\\d+"), "")
            // A trailing Z is parsed as UTC. Otherwise an offset such as +02:00 is rewritten to
            // +0200, which the Z pattern letter expects.
            val fmt = if (clean.endsWith("Z")) SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                      else { clean = clean.replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2"); SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) }
            // The result is rendered in the device's default time zone as dd/MM HH:mm.
            val d = fmt.parse(clean) ?: return iso
            SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE).format(d)
        } catch (e: Exception) { iso }
    }

    /** "PT2H30M" -> (2,30). null si invalide. */
    fun parsePt(s: String): Pair<Int, Int>? {
        // Only a duration starting with PT and made of hours, minutes and seconds is accepted. Day
        // parts such as P1DT2H do not match.
        val m = Regex("^PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?$").find(s.trim()) ?: return null
        val h = m.groupValues[1].toIntOrNull() ?: 0
        val min = m.groupValues[2].toIntOrNull() ?: 0
        // A bare PT matches the pattern but has no parts, so it is rejected. PT45S is accepted and
        // gives (0, 0) because seconds are not returned.
        if (m.groupValues[1].isEmpty() && m.groupValues[2].isEmpty() && m.groupValues[3].isEmpty()) return null
        return h to min
    }
}
