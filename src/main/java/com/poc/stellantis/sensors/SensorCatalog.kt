/*
 * Builds a flat list of display-ready Items from a VehicleSensors snapshot and the raw status
 * JSON. Each Item is tagged with a tab (ETAT or ENTRETIEN) and a category title. build walks fixed
 * sections in a set order, and a section adds items only when its source data is present, so list
 * order is display order within each tab. Flags, numbers and preformatted strings come from the
 * snapshot through flagValue, numValue, shownValue and unitOf, while openings, lights, belts,
 * position details, driving mode, accelerations and engines are read straight from the JSON. The
 * motorization string gates the electric and thermic sections, and "Hybrid" enables both.
 */
package com.poc.stellantis.sensors

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.poc.stellantis.R
import com.poc.stellantis.net.StellantisApi
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Vue métier des données du véhicule : réorganise les relevés de [VehicleSensors] et le JSON de
 * statut en éléments prêts à afficher, rangés par onglet (« État », « Entretien ») et par catégorie.
 */
object SensorCatalog {

    /** Onglet dans lequel une donnée est affichée. */
    enum class Tab { ETAT, ENTRETIEN }

    /**
     * Une donnée du véhicule, déjà formatée pour l'affichage. [value] est une chaîne prête à montrer
     * (« 1024 »), [unit] son suffixe (« km », vide pour un libellé comme « Verrouillé ») et [tint]
     * une couleur d'état.
     */
    data class Item(
        val key: String,
        val tab: Tab,
        val category: String,
        @DrawableRes val icon: Int,
        val label: String,
        val value: String,
        val unit: String = "",
        val qualifier: String = "",
        /** Pourcentage affiché sous forme de barre, sinon null. */
        val percent: Int? = null,
        @ColorRes val tint: Int = R.color.accent,
    )

    /** Titres de regroupement dans chacun des deux écrans. */
    private const val C_ACCES = "Accès et sécurité"
    /**
     * Each constant is copied verbatim into Item.category, so items that share a string share a
     * group title; renaming one changes the title for every item that uses it.
     */
    private const val C_FUEL = "Énergie thermique"
    private const val C_ELEC = "Énergie électrique"
    private const val C_CONDUITE = "Conduite"
    private const val C_AMBIANCE = "Environnement"
    private const val C_POSITION = "Position"
    private const val C_REVISION = "Entretien programmé"
    private const val C_USURE = "Usure et santé"
    private const val C_ECLAIRAGE = "Éclairage"
    private const val C_OUVRANTS = "Ouvrants"
    private const val C_PASSIVE = "Sécurité passive"
    private const val C_CONFORT = "Confort"
    private const val C_MOTEUR = "Moteur"

    /** Rang d'affichage des ouvrants. Les identifiants inconnus suivent ceux-ci. */
    private val OPENING_ORDER = listOf(
        "Driver", "Passenger", "RearLeft", "RearRight", "Trunk", "RearWindow", "RoofWindow", "Hood",
    )

    /** Ordre d'affichage des feux : avant gauche, avant droit, arrière gauche, arrière droit. */
    private val LIGHT_POSITIONS = listOf(
        "Front" to "Left", "Front" to "Right", "Rear" to "Left", "Rear" to "Right",
    )

    /** Libellés fixes, par clé. */
    private val STATIC_LABELS = mapOf(
        "doors_locked" to "Verrouillage central",
        "ignition" to "Contact",
        "alarm" to "Alarme",
        "privacy" to "Partage de position",
        "battery" to "Niveau batterie",
        "autonomy" to "Autonomie électrique",
        "battery_charging" to "État de charge",
        "battery_plugged" to "Câble de recharge",
        "battery_charging_rate" to "Vitesse de recharge",
        "battery_charging_type" to "Type de charge",
        "battery_charging_end" to "Fin de charge estimée",
        "time_battery_charging_start" to "Départ de charge différée",
        "fuel" to "Niveau de carburant",
        "fuel_autonomy" to "Autonomie carburant",
        "fuel_consumption_instant" to "Consommation instantanée",
        "speed" to "Vitesse",
        "moving" to "En mouvement",
        "driving_mode" to "Mode de conduite",
        "acceleration" to "Accélération",
        "lateral_acceleration" to "Accélération latérale",
        "temperature" to "Température extérieure",
        "daylight" to "Luminosité",
        "preconditioning" to "Climatisation",
        "latitude" to "Latitude",
        "longitude" to "Longitude",
        "elevation" to "Altitude",
        "heading" to "Cap",
        "gps_quality" to "Qualité du signal GPS",
        "gps_fix" to "Type de position",
        "mileage" to "Kilométrage",
        "service_battery_voltage" to "Batterie de servitude",
        "battery_health_capacity" to "Santé batterie — capacité",
        "battery_health_resistance" to "Santé batterie — résistance",
        "battery_capacity" to "Capacité batterie",
        "battery_residual" to "Énergie résiduelle",
        "coolant_temperature" to "Liquide de refroidissement",
        "oil_temperature" to "Température d'huile",
        "air_temperature" to "Air d'admission",
        "fuel_consumption_total" to "Consommation totale",
        "maintenance_days" to "Prochaine révision",
        "maintenance_mileage" to "Distance avant révision",
    )

    /** Libellé à afficher pour une clé : libellé fixe, sinon déduit des clés composées
     *  (ouvrant, feu, ceinture, moteur), sinon la clé elle-même. */
    fun labelFor(key: String): String {
        // A fixed label wins over the composite parsing below, so a key found in STATIC_LABELS is
        // never split.
        STATIC_LABELS[key]?.let { return it }
        // Composite keys are dot-separated: "opening.Trunk" splits into two parts and
        // "fog.Front.Left" into three, which selects the branch below.
        val p = key.split(".")
        return when {
            // The opening name comes from VehicleSensors.openingLabel and gets its first character
            // upper-cased.
            p.size == 2 && p[0] == "opening" -> VehicleSensors.openingLabel(p[1])
                .replaceFirstChar { it.uppercase() }
            // lightPositionLabel receives position then direction, the same order in which build
            // writes them into the key.
            p.size == 3 && p[0] == "fog" -> "Antibrouillard " + VehicleSensors.lightPositionLabel(p[1], p[2])
            p.size == 3 && p[0] == "turn" -> "Clignotant " + VehicleSensors.lightPositionLabel(p[1], p[2])
            // Only the id "Driver" maps to conducteur; any other id, including an empty one, is
            // labelled passager.
            p.size == 2 && p[0] == "belt" ->
                "Ceinture " + if (p[1] == "Driver") "conducteur" else "passager"
            // Both segments pass through unchanged, so "engine.Electric.regime" gives "Moteur
            // Electric — regime"; build's own engine items do not use this label.
            p.size == 3 && p[0] == "engine" -> "Moteur " + p[1] + " — " + p[2]
            else -> key
        }
    }

    /**
     * Construit la liste des éléments affichés à partir des relevés de [snapshot] et du JSON de
     * statut. Liste vide si [status] est null.
     */
    fun build(
        snapshot: VehicleSensors.Snapshot,
        status: JSONObject?,
        motorization: String,
        /** Échéances de la prochaine révision, si connues. */
        maintenance: StellantisApi.Maintenance? = null,
    ): List<Item> {
        // Items are appended section by section and never sorted afterwards, so insertion order is
        // the only ordering the caller gets.
        val out = mutableListOf<Item>()
        // A null status returns the empty list before the snapshot is read, even when the snapshot
        // holds values.
        status ?: return out
        val values = snapshot.values
        // If two readings share a key, associateBy keeps the last one.
        val byKey = snapshot.readings.associateBy { it.key }
        // Any other motorization string, for example an empty one, disables both energy sections,
        // while driving, position and maintenance items still appear.
        val electric = motorization == "Electric" || motorization == "Hybrid"
        val thermic = motorization == "Thermic" || motorization == "Hybrid"

        // --- ÉTAT -------------------------------------------------------------------------------
        flagValue(values, "doors")?.let { unlocked ->
            out += Item("doors_locked", Tab.ETAT, C_ACCES, R.drawable.ic_lock,
                labelFor("doors_locked"),
                if (unlocked) "Déverrouillé" else "Verrouillé",
                tint = if (unlocked) R.color.amber else R.color.green)
        }
        // The ignition item reads the "engine_on" flag, because flagValue appends "_on" to the key
        // it is given.
        flagValue(values, "engine")?.let { on ->
            out += Item("ignition", Tab.ETAT, C_ACCES, R.drawable.ic_power,
                labelFor("ignition"),
                if (on) "Mis" else "Coupé", tint = if (on) R.color.green else R.color.state_idle)
        }
        flagValue(values, "alarm")?.let { armed ->
            out += Item("alarm", Tab.ETAT, C_ACCES, R.drawable.ic_alarm,
                labelFor("alarm"),
                if (armed) "Armée" else "Désarmée", tint = if (armed) R.color.green else R.color.state_idle)
        }
        // Here true means location sharing is active (green) and false means privacy mode (amber).
        flagValue(values, "privacy")?.let { shared ->
            out += Item("privacy", Tab.ETAT, C_ACCES, R.drawable.ic_shield,
                labelFor("privacy"),
                if (shared) "Actif" else "Mode privé", tint = if (shared) R.color.green else R.color.amber)
        }

        // Ouvrants : tableau doorsState.opening de {identifier, state}. Tout état autre que
        // « Closed » est affiché comme ouvert.
        status.optJSONObject("doorsState")?.optJSONArray("opening")?.let { openings ->
            val byId = HashMap<String, String>()
            // Entries that are not objects are skipped. An entry without an identifier is stored
            // under the empty string, and a later entry with the same identifier overwrites the
            // earlier state.
            for (i in 0 until openings.length()) openings.optJSONObject(i)?.let {
                byId[it.optString("identifier")] = it.optString("state")
            }
            // Known ids come first, in OPENING_ORDER rank, and unknown ids follow in HashMap
            // iteration order, which is not sorted. For example, {Hood, Driver, Sunroof} gives
            // Driver, Hood, Sunroof.
            val ordered = OPENING_ORDER.filter { it in byId } + byId.keys.filter { it !in OPENING_ORDER }
            // The state comparison ignores case, so "closed" counts as closed, while a missing or
            // empty state is shown as Ouvert.
            ordered.forEach { id ->
                val closed = byId[id].equals("Closed", ignoreCase = true)
                out += Item("opening.$id", Tab.ETAT, C_OUVRANTS, R.drawable.ic_door, labelFor("opening.$id"),
                    if (closed) "Fermé" else "Ouvert",
                    tint = if (closed) R.color.green else R.color.amber)
            }
        }

        // Éclairage (fog/turn) : un élément par feu présent, dans l'ordre de LIGHT_POSITIONS.
        status.optJSONObject("lightingSystem")?.let { lighting ->
            listOf("fog" to R.drawable.ic_fog, "turn" to R.drawable.ic_turn).forEach { (type, icon) ->
                val lights = lighting.optJSONArray(type) ?: return@forEach
                // Each light is keyed as "position.direction":
                // {"position":"Rear","direction":"Left","status":"On"} becomes "Rear.Left" → "On".
                // A duplicate position overwrites the earlier one.
                val requested = HashMap<String, String>()
                for (i in 0 until lights.length()) lights.optJSONObject(i)?.let {
                    requested["${it.optString("position")}.${it.optString("direction")}"] =
                        it.optString("status")
                }
                // Only the four combinations in LIGHT_POSITIONS are emitted; a light with any
                // other position or direction is read but never shown.
                LIGHT_POSITIONS.forEach { (position, direction) ->
                    val state = requested["$position.$direction"] ?: return@forEach
                    // Only "On", in any case, counts as lit; any other status, including an empty
                    // one, shows Éteint.
                    val on = state.equals("On", ignoreCase = true)
                    // The key is built as type.position.direction so that labelFor's three-part
                    // fog and turn branches can rebuild the label.
                    out += Item("$type.$position.$direction", Tab.ETAT, C_ECLAIRAGE, icon,
                        labelFor("$type.$position.$direction"), if (on) "Allumé" else "Éteint",
                        tint = if (on) R.color.amber else R.color.state_idle)
                }
            }
        }

        // Énergie électrique (électrique ou hybride).
        if (electric) {
            // toInt truncates, so a level of 87.9 shows "87" and fills the bar to 87.
            numValue(values, "battery")?.toInt()?.let {
                out += Item("battery", Tab.ETAT, C_ELEC, R.drawable.ic_battery,
                    labelFor("battery"), it.toString(), "%", percent = it, tint = R.color.green)
            }
            // Autonomy uses the reading's already formatted text and its own unit; the item is
            // omitted when the key was not read.
            shownValue(byKey, "autonomy")?.let { v ->
                out += Item("autonomy", Tab.ETAT, C_ELEC, R.drawable.ic_gauge, labelFor("autonomy"),
                    v, unitOf(byKey, "autonomy"))
            }
            // État de charge traduit en français, valeur brute si inconnue.
            (values["battery_charging"] as? String)?.let { raw ->
                val fr = when (raw) {
                    "InProgress" -> "En charge"; "Finished" -> "Terminée"
                    "Stopped" -> "Interrompue"; "Disconnected" -> "Débranché"; else -> raw
                }
                // Only InProgress is tinted green; an untranslated raw value is shown unchanged
                // with the idle tint.
                out += Item("battery_charging", Tab.ETAT, C_ELEC, R.drawable.ic_bolt,
                    labelFor("battery_charging"), fr,
                    tint = if (raw == "InProgress") R.color.green else R.color.state_idle)
            }
            flagValue(values, "battery_plugged")?.let { plugged ->
                out += Item("battery_plugged", Tab.ETAT, C_ELEC, R.drawable.ic_plug,
                    labelFor("battery_plugged"),
                    if (plugged) "Branché" else "Débranché",
                    tint = if (plugged) R.color.green else R.color.state_idle)
            }
            // Champs de charge repris tels que déjà formatés par les relevés.
            shownValue(byKey, "battery_charging_rate")?.let { v ->
                out += Item("battery_charging_rate", Tab.ETAT, C_ELEC, R.drawable.ic_bolt,
                    labelFor("battery_charging_rate"), v, unitOf(byKey, "battery_charging_rate"))
            }
            // No unit is passed, so the charging type and the two times below keep the empty
            // default unit.
            shownValue(byKey, "battery_charging_type")?.let { v ->
                out += Item("battery_charging_type", Tab.ETAT, C_ELEC, R.drawable.ic_bolt,
                    labelFor("battery_charging_type"), v)
            }
            shownValue(byKey, "battery_charging_end")?.let { v ->
                out += Item("battery_charging_end", Tab.ETAT, C_ELEC, R.drawable.ic_clock,
                    labelFor("battery_charging_end"), v)
            }
            shownValue(byKey, "time_battery_charging_start")?.let { v ->
                out += Item("time_battery_charging_start", Tab.ETAT, C_ELEC, R.drawable.ic_clock,
                    labelFor("time_battery_charging_start"), v)
            }
        }
        // Énergie thermique (thermique ou hybride).
        if (thermic) {
            // Same truncation as the battery level, but with an amber tint.
            numValue(values, "fuel")?.toInt()?.let {
                out += Item("fuel", Tab.ETAT, C_FUEL, R.drawable.ic_fuel,
                    labelFor("fuel"), it.toString(), "%", percent = it, tint = R.color.amber)
            }
            shownValue(byKey, "fuel_autonomy")?.let { v ->
                out += Item("fuel_autonomy", Tab.ETAT, C_FUEL, R.drawable.ic_gauge,
                    labelFor("fuel_autonomy"), v, unitOf(byKey, "fuel_autonomy"))
            }
            shownValue(byKey, "fuel_consumption_instant")?.let { v ->
                out += Item("fuel_consumption_instant", Tab.ETAT, C_FUEL, R.drawable.ic_fuel,
                    labelFor("fuel_consumption_instant"), v, unitOf(byKey, "fuel_consumption_instant"))
            }
        }

        // Conduite : vitesse, mouvement, mode et accélérations.
        shownValue(byKey, "speed")?.let { v ->
            out += Item("speed", Tab.ETAT, C_CONDUITE, R.drawable.ic_speed, labelFor("speed"), v,
                unitOf(byKey, "speed"))
        }
        flagValue(values, "moving")?.let { moving ->
            out += Item("moving", Tab.ETAT, C_CONDUITE, R.drawable.ic_route,
                labelFor("moving"),
                if (moving) "En roulage" else "À l'arrêt",
                tint = if (moving) R.color.green else R.color.state_idle)
        }
        // A missing "mode" yields an empty string from optString, which takeIf filters out, so no
        // item appears; a missing drivingBehavior object is skipped by the safe call.
        status.optJSONObject("drivingBehavior")?.optString("mode")?.takeIf { it.isNotEmpty() }?.let {
            out += Item("driving_mode", Tab.ETAT, C_CONDUITE, R.drawable.ic_gauge,
                labelFor("driving_mode"), it)
        }
        // Each acceleration appears only when its key exists, and its value is formatted by trim:
        // 2.0 shows "2" and 1.24 shows "1,2".
        status.optJSONObject("kinetic")?.let { k ->
            if (k.has("acceleration"))
                out += Item("acceleration", Tab.ETAT, C_CONDUITE, R.drawable.ic_speed,
                    labelFor("acceleration"), trim(k.optDouble("acceleration")), "m/s²")
            if (k.has("lateralAcceleration"))
                out += Item("lateral_acceleration", Tab.ETAT, C_CONDUITE, R.drawable.ic_speed,
                    labelFor("lateral_acceleration"), trim(k.optDouble("lateralAcceleration")), "m/s²")
        }

        // Environnement et confort : température, jour/nuit, climatisation.
        shownValue(byKey, "temperature")?.let { v ->
            out += Item("temperature", Tab.ETAT, C_AMBIANCE, R.drawable.ic_thermo,
                labelFor("temperature"), v, unitOf(byKey, "temperature"))
        }
        flagValue(values, "daylight")?.let { day ->
            out += Item("daylight", Tab.ETAT, C_AMBIANCE, R.drawable.ic_sun,
                labelFor("daylight"), if (day) "Jour" else "Nuit")
        }
        flagValue(values, "preconditioning")?.let { on ->
            out += Item("preconditioning", Tab.ETAT, C_CONFORT, R.drawable.ic_snow,
                labelFor("preconditioning"),
                if (on) "Active" else "Inactive", tint = if (on) R.color.green else R.color.state_idle)
        }

        // Ceintures : safety.beltStatus[].
        status.optJSONObject("safety")?.optJSONArray("beltStatus")?.let { belts ->
            for (i in 0 until belts.length()) belts.optJSONObject(i)?.let { belt ->
                val id = belt.optString("id")
                // A missing "belt" field gives an empty string, shown as an empty value with the
                // idle tint; unknown states are shown raw.
                val state = belt.optString("belt")
                out += Item("belt.$id", Tab.ETAT, C_PASSIVE, R.drawable.ic_belt, labelFor("belt.$id"),
                    when (state) { "Fastened" -> "Attachée"; "Omission" -> "Non détectée"; else -> state },
                    tint = if (state == "Fastened") R.color.green else R.color.state_idle)
            }
        }

        // Position : latitude/longitude depuis les valeurs, altitude et cap depuis
        // lastPosition.geometry/properties quand ils sont présents.
        numValue(values, "latitude")?.let { out += Item("latitude", Tab.ETAT, C_POSITION, R.drawable.ic_place,
            labelFor("latitude"), String.format(Locale.US, "%.5f", it)) }
        // Latitude and longitude use five decimals with a US dot, unlike trim's French comma:
        // 48.8566 becomes "48.85660".
        numValue(values, "longitude")?.let { out += Item("longitude", Tab.ETAT, C_POSITION, R.drawable.ic_place,
            labelFor("longitude"), String.format(Locale.US, "%.5f", it)) }
        // Elevation is read from the third entry of geometry.coordinates and only when at least
        // three entries exist. Heading, signal quality and fix type come from properties.
        status.optJSONObject("lastPosition")?.let { pos ->
            pos.optJSONObject("geometry")?.optJSONArray("coordinates")?.let { c ->
                if (c.length() >= 3)
                    out += Item("elevation", Tab.ETAT, C_POSITION, R.drawable.ic_place,
                        labelFor("elevation"), trim(c.optDouble(2)), "m")
            }
            pos.optJSONObject("properties")?.let { props ->
                if (props.has("heading")) out += Item("heading", Tab.ETAT, C_POSITION, R.drawable.ic_navigate,
                    labelFor("heading"), trim(props.optDouble("heading")), "°")
                // Signal quality is shown as a bare integer with no unit.
                if (props.has("signalQuality")) out += Item("gps_quality", Tab.ETAT, C_POSITION, R.drawable.ic_place,
                    labelFor("gps_quality"), props.optInt("signalQuality").toString())
                // fixStatus is displayed as received, with no translation.
                props.optString("fixStatus").takeIf { it.isNotEmpty() }?.let {
                    out += Item("gps_fix", Tab.ETAT, C_POSITION, R.drawable.ic_place,
                        labelFor("gps_fix"), it)
                }
            }
        }

        // --- ENTRETIEN --------------------------------------------------------------------------
        // Échéances de révision : une valeur négative signifie un retard.
        maintenance?.daysBefore?.let { days ->
            val late = days < 0
            // The value is shown as an absolute number, and the qualifier carries the sign. For
            // example, days = -3 gives "3 jours de retard" in red, days = 1 gives "1 jour
            // restants" in amber, and days = 45 gives green.
            out += Item("maintenance_days", Tab.ENTRETIEN, C_REVISION, R.drawable.ic_clock,
                labelFor("maintenance_days"),
                abs(days).toString(), if (abs(days) <= 1) "jour" else "jours",
                qualifier = if (late) "de retard" else "restants",
                tint = if (late) R.color.red else if (days <= 30) R.color.amber else R.color.green)
        }
        // The distance goes through trim after abs. For example, -250.0 gives "250 km de retard"
        // in red, 800.5 gives "800,5" in amber (at or under 1000), and 5000 gives green.
        maintenance?.mileageBefore?.let { before ->
            val late = before < 0
            out += Item("maintenance_mileage", Tab.ENTRETIEN, C_REVISION, R.drawable.ic_wrench,
                labelFor("maintenance_mileage"),
                trim(abs(before)), "km", qualifier = if (late) "de retard" else "restants",
                tint = if (late) R.color.red else if (before <= 1000) R.color.amber else R.color.green)
        }
        // Usure et santé.
        shownValue(byKey, "mileage")?.let { v ->
            out += Item("mileage", Tab.ENTRETIEN, C_USURE, R.drawable.ic_road, labelFor("mileage"),
                v, unitOf(byKey, "mileage"))
        }
        // Batterie de servitude : sous 40 %, signalée comme faible.
        numValue(values, "service_battery_voltage")?.let { level ->
            out += Item("service_battery_voltage", Tab.ENTRETIEN, C_USURE, R.drawable.ic_battery,
                labelFor("service_battery_voltage"), level.toInt().toString(), "%",
                qualifier = if (level < 40) "faible" else "normal",
                percent = level.toInt(), tint = if (level < 40) R.color.red else R.color.green)
        }
        // The text keeps one decimal while the bar truncates: 93.6 shows "93,6" with percent 93.
        // The tint is green at any level, and the same applies to resistance below.
        numValue(values, "battery_health_capacity")?.let { level ->
            out += Item("battery_health_capacity", Tab.ENTRETIEN, C_USURE, R.drawable.ic_heart,
                labelFor("battery_health_capacity"), trim(level), "%",
                percent = level.toInt(), tint = R.color.green)
        }
        // Same formatting as capacity: trim for the text, a truncated value for the bar, and
        // always green.
        numValue(values, "battery_health_resistance")?.let { level ->
            out += Item("battery_health_resistance", Tab.ENTRETIEN, C_USURE, R.drawable.ic_heart,
                labelFor("battery_health_resistance"), trim(level), "%",
                percent = level.toInt(), tint = R.color.green)
        }
        // Capacité et énergie résiduelle : omises si absentes des relevés.
        shownValue(byKey, "battery_capacity")?.let { v ->
            out += Item("battery_capacity", Tab.ENTRETIEN, C_USURE, R.drawable.ic_battery,
                labelFor("battery_capacity"), v, unitOf(byKey, "battery_capacity"))
        }
        shownValue(byKey, "battery_residual")?.let { v ->
            out += Item("battery_residual", Tab.ENTRETIEN, C_USURE, R.drawable.ic_battery,
                labelFor("battery_residual"), v, unitOf(byKey, "battery_residual"))
        }
        // Like every ENTRETIEN reading, total consumption is not gated by motorization and appears
        // whenever it was read.
        shownValue(byKey, "fuel_consumption_total")?.let { v ->
            out += Item("fuel_consumption_total", Tab.ENTRETIEN, C_USURE, R.drawable.ic_fuel,
                labelFor("fuel_consumption_total"), v, unitOf(byKey, "fuel_consumption_total"))
        }

        // Moteur : liquide de refroidissement, température d'huile et d'air d'admission.
        // Un liquide au-dessus de 105 passe en rouge.
        listOf("coolant_temperature", "oil_temperature", "air_temperature").forEach { key ->
            val v = shownValue(byKey, key) ?: return@forEach
            // Only the coolant checks its threshold, using the numeric value from values. A
            // missing value counts as 0.0 and keeps the accent tint; 106 turns red, while exactly
            // 105 stays accent.
            out += Item(key, Tab.ENTRETIEN, C_MOTEUR, R.drawable.ic_thermo, labelFor(key),
                v, unitOf(byKey, key),
                tint = if (key == "coolant_temperature" && (numValue(values, key) ?: 0.0) > 105.0)
                    R.color.red else R.color.accent)
        }

        // Régime de chaque moteur, nommé par son type (ou « moteur N » à défaut).
        status.optJSONArray("engines")?.let { engines ->
            for (i in 0 until engines.length()) engines.optJSONObject(i)?.let { e ->
                val type = e.optString("type").ifEmpty { "moteur $i" }
                // An engine without "speed" is skipped. An untyped engine is named from its
                // zero-based index, so the first one is "moteur 0". The label is built here rather
                // than through labelFor, and the type is lower-cased.
                if (e.has("speed")) out += Item("engine.$type.regime", Tab.ENTRETIEN, C_MOTEUR,
                    R.drawable.ic_gauge, "Régime moteur ${type.lowercase()}", e.optInt("speed").toString(), "tr/min")
            }
        }

        // An empty list is returned when status is non-null but every section found nothing.
        return out
    }

    /** Valeur affichée d'une clé si elle a été lue, sinon null. */
    private fun shownValue(byKey: Map<String, VehicleSensors.Reading>, key: String): String? = byKey[key]?.value

    /** Unité d'une clé lue, chaîne vide à défaut. */
    private fun unitOf(byKey: Map<String, VehicleSensors.Reading>, key: String): String =
        byKey[key]?.unit ?: ""

    /** Valeur numérique d'une clé, qu'elle soit stockée comme nombre ou comme texte. */
    private fun numValue(values: Map<String, Any?>, key: String): Double? = when (val v = values[key]) {
        is Number -> v.toDouble()
        is String -> v.toDoubleOrNull()
        else -> null
    }

    /** Drapeau booléen `<clé>_on` des valeurs, null s'il est absent. */
    private fun flagValue(values: Map<String, Any?>, key: String): Boolean? = values["${key}_on"] as? Boolean

    /** Nombre entier sans décimale, sinon une décimale au format français. */
    private fun trim(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else String.format(Locale.FRANCE, "%.1f", v)
}
