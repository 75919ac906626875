/*
 * Builds display strings for a vehicle: a brand label from an app identifier or an API brand, a
 * model found anywhere in a vehicle JSON, and an energy label. The energy label comes from a
 * status JSON's energies list, with the motorization string as a fallback. extractModel tries
 * candidate keys in priority order, each through a depth-limited recursive search. That search
 * drops values equal to the VIN, values made only of digits, and 17-character uppercase
 * alphanumeric strings.
 */
package com.poc.stellantis.core

import org.json.JSONArray
import org.json.JSONObject

/** Libellés véhicule. */
object VehicleNaming {
    private val BRANDS = mapOf(
        "MyPeugeot" to "Peugeot", "MyCitroen" to "Citroën", "MyDS" to "DS",
        "MyOpel" to "Opel", "MyVauxhall" to "Vauxhall",
    )

    private val MODEL_KEYS = listOf(
        "shortLabel", "label", "commercialName", "modelName", "model",
        "vehicleModel", "modelLabel", "designation",
    )

    /** Rejette les valeurs purement numériques ou de la forme d'un VIN. */
    private val REJECTED = Regex("^[0-9]+$|^[A-Z0-9]{17}$")

    /**
     * An unknown identifier is returned as it is, and null gives the default label.
     */
    fun brandLabel(mobileApp: String?): String = BRANDS[mobileApp] ?: mobileApp ?: "Véhicule"

    fun motorizationLabel(motorization: String?): String = when (motorization) {
        "Electric" -> "Électrique"
        "Hybrid" -> "Hybride"
        "Hydrogen" -> "Hydrogène"
        "Thermic" -> "Thermique"
        else -> motorization.orEmpty()
    }

    /** Libellé « Marque Modèle » : marque de l'API si fournie, sinon dérivée de mobileApp. */
    fun displayName(mobileApp: String?, model: String?, apiBrand: String? = null): String {
        // A blank API brand counts as missing and falls back to the mapped app identifier.
        val brandName = apiBrand?.trim()?.takeIf { it.isNotEmpty() } ?: brandLabel(mobileApp)
        val m = model?.trim().orEmpty()
        if (m.isEmpty()) return brandName
        // A model that already starts with the brand, ignoring case, is returned alone so the
        // brand is not repeated; otherwise the brand and model are joined with a space.
        return if (m.startsWith(brandName, ignoreCase = true)) m else "$brandName $m"
    }

    fun energyLabel(motorization: String?, status: JSONObject?): String {
        val energies = status?.optJSONArray("energies")
        // A missing or empty array, or one with neither type, falls through to the motorization
        // label.
        if (energies != null && energies.length() > 0) {
            var elec = false
            var fuel = false
            for (i in 0 until energies.length()) {
                when (energies.optJSONObject(i)?.optString("type")) {
                    "Electric" -> elec = true
                    "Fuel" -> fuel = true
                }
            }
            if (elec && fuel) return "Hybride · essence et électrique"
            if (elec) return "100 % électrique"
            if (fuel) return "Thermique"
        }
        return motorizationLabel(motorization)
    }

    /** Modèle humain reçu de l'API, s'il existe ; jamais un code technique. */
    fun extractModel(vehicle: JSONObject?, vin: String): String? {
        if (vehicle == null) return null
        // Key order sets the priority: each key is searched through the whole tree before the next
        // one, so a deeply nested "shortLabel" wins over a top-level "label".
        for (key in MODEL_KEYS) {
            val v = search(vehicle, key, vin)
            if (v != null) return v
        }
        return null
    }

    private fun search(node: Any?, key: String, vin: String, depth: Int = 0): String? {
        // Each nested object or array adds one level, and anything more than five levels below the
        // root is ignored.
        if (depth > 5) return null
        when (node) {
            is JSONObject -> {
                val keys = node.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val v = node.opt(k)
                    // Key names match without regard to case. A matching key whose value is
                    // rejected does not stop the search, and the remaining keys and subtrees are
                    // still scanned.
                    if (k.equals(key, ignoreCase = true) && v is String) {
                        val vv = v.trim()
                        if (vv.isNotEmpty() && !vv.equals(vin, ignoreCase = true) && !REJECTED.matches(vv)) {
                            return vv
                        }
                    }
                    val found = search(v, key, vin, depth + 1)
                    if (found != null) return found
                }
            }
            is JSONArray -> {
                for (i in 0 until node.length()) {
                    val found = search(node.opt(i), key, vin, depth + 1)
                    if (found != null) return found
                }
            }
        }
        return null
    }
}
