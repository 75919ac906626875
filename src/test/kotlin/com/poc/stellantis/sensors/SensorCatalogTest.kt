/*
 * Tests SensorCatalog.build, which turns readings from VehicleSensors.buildReadings, plus the raw
 * status, motorization and an optional Maintenance, into ordered items. Each item carries a tab,
 * category, key, label, value, unit, tint and qualifier. One fixed status document feeds every
 * test. Tests cover display order, French values and colour tints, maintenance thresholds,
 * filtering of energy items by motorization, and labelFor on composite keys.
 */
package com.poc.stellantis.sensors

import com.poc.stellantis.R
import com.poc.stellantis.net.StellantisApi.Maintenance
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class SensorCatalogTest {

    /**
     * Fixture values drive the expectations: the Middle fog lamp has a position that must be
     * dropped, levels 85.9 and 42.7 test truncation, and voltage 35 and coolant 110 must tint red.
     */
    private val status = JSONObject("""{
        "doorsState":{"lockedStates":["Unlocked"],"opening":[{"identifier":"Hood","state":"Closed"},{"identifier":"Driver","state":"Open"}]},
        "lightingSystem":{
            "fog":[{"position":"Rear","direction":"Right","status":"Off"},{"position":"Front","direction":"Left","status":"On"},
                   {"position":"Middle","direction":"Left","status":"On"}],
            "turn":[{"position":"Front","direction":"Right","status":"On"}]},
        "energies":[{"type":"Electric","level":85.9,"autonomy":120,"extension":{"electric":{"charging":{"status":"InProgress"}}}},
                    {"type":"Fuel","level":42.7,"autonomy":300}],
        "kinetic":{"speed":30,"moving":true},
        "environment":{"air":{"temp":21}},
        "preconditioning":{"airConditioning":{"status":"Disabled"}},
        "safety":{"beltStatus":[{"id":"Driver","belt":"Fastened"},{"id":"Passenger","belt":"Omission"}]},
        "lastPosition":{"geometry":{"coordinates":[2.3522219,48.8566,35]},"properties":{"heading":271.46}},
        "odometer":{"mileage":15000},
        "battery":{"voltage":35},
        "engines":[{"type":"Thermic","speed":800,"extension":{"thermic":{"coolant":{"temp":110},"oil":{"temp":90}}}}]}""")

    /**
     * Readings are always computed from the fixed status with country FR; only the st argument
     * varies, so a null st still comes with full readings.
     */
    private fun build(motor: String, st: JSONObject? = status, m: Maintenance? = null) =
        SensorCatalog.build(VehicleSensors.buildReadings(status, "FR", motor), st, motor, m)

    /**
     * associateBy keeps the last item per key; lookups then use getValue, which throws if a key is
     * absent.
     */
    private fun List<SensorCatalog.Item>.byKey() = associateBy { it.key }

    /**
     * tabs must equal their own sort by ordinal, so every État item precedes every Entretien item;
     * openings follow OPENING_ORDER (Driver before Hood) and lamps follow LIGHT_POSITIONS.
     */
    @Test fun tabsAndCategoriesInDisplayOrder() {
        val items = build("Hybrid", m = Maintenance(12, 500.0))
        val tabs = items.map { it.tab }
        assertEquals("tout État puis tout Entretien", tabs.sortedBy { it.ordinal }, tabs)
        assertEquals(listOf("Accès et sécurité", "Ouvrants", "Éclairage", "Énergie électrique", "Énergie thermique",
            "Conduite", "Environnement", "Confort", "Sécurité passive", "Position",
            "Entretien programmé", "Usure et santé", "Moteur"), items.map { it.category }.distinct())
        // Ouvrants dans l'ordre OPENING_ORDER, feux dans l'ordre LIGHT_POSITIONS (position inconnue ignorée)
        assertEquals(listOf("opening.Driver", "opening.Hood", "fog.Front.Left", "fog.Rear.Right", "turn.Front.Right"),
            items.filter { it.category == "Ouvrants" || it.category == "Éclairage" }.map { it.key })
    }

    /**
     * Formatting traced: battery level 85.9 gives percent 85 (truncated), fuel 42.7 gives "42",
     * longitude keeps a dot ("2.35222") while heading 271.46 becomes "271,5" with a comma, and
     * voltage 35 is red with qualifier "faible".
     */
    @Test fun valuesAndTints() {
        val i = build("Hybrid").byKey()
        fun check(key: String, value: String, tint: Int) {
            assertEquals(key, value, i.getValue(key).value); assertEquals(key, tint, i.getValue(key).tint)
        }
        check("doors_locked", "Déverrouillé", R.color.amber)
        check("opening.Driver", "Ouvert", R.color.amber)
        check("opening.Hood", "Fermé", R.color.green)
        check("fog.Front.Left", "Allumé", R.color.amber)
        check("fog.Rear.Right", "Éteint", R.color.state_idle)
        check("battery_charging", "En charge", R.color.green)
        check("belt.Driver", "Attachée", R.color.green)
        check("belt.Passenger", "Non détectée", R.color.state_idle)
        check("service_battery_voltage", "35", R.color.red)
        check("coolant_temperature", "110", R.color.red)
        assertEquals("faible", i.getValue("service_battery_voltage").qualifier)
        assertEquals(85, i.getValue("battery").percent)
        assertEquals("42", i.getValue("fuel").value)
        assertEquals("2.35222", i.getValue("longitude").value)
        assertEquals("271,5", i.getValue("heading").value)
        assertEquals("800", i.getValue("engine.Thermic.regime").value)
    }

    /**
     * Thresholds traced: negative days are late and red; 1 to 30 days are amber and 31 is green;
     * -250 km is late and red, 1000 km amber, 1500.5 km green with a comma decimal; no Maintenance
     * means no item at all.
     */
    @Test fun maintenanceLateNearFar() {
        fun item(days: Int?, km: Double?) = build("Electric", m = Maintenance(days, km))
            .single { it.category == "Entretien programmé" }.let { "${it.value} ${it.unit} ${it.qualifier}" to it.tint }
        assertEquals("3 jours de retard" to R.color.red, item(-3, null))
        assertEquals("1 jour restants" to R.color.amber, item(1, null))
        assertEquals("30 jours restants" to R.color.amber, item(30, null))
        assertEquals("31 jours restants" to R.color.green, item(31, null))
        assertEquals("250 km de retard" to R.color.red, item(null, -250.0))
        assertEquals("1000 km restants" to R.color.amber, item(null, 1000.0))
        assertEquals("1500,5 km restants" to R.color.green, item(null, 1500.5))
        assertTrue(build("Electric").none { it.category == "Entretien programmé" })
    }

    /**
     * Thermic keeps only fuel items, Electric only battery items, an unknown motorization none; a
     * null status gives an empty list even though readings exist.
     */
    @Test fun motorizationHidesEnergySectionsAndNullStatusGivesNothing() {
        val energy = setOf("battery", "autonomy", "battery_charging", "fuel", "fuel_autonomy")
        assertEquals(setOf("fuel", "fuel_autonomy"), build("Thermic").map { it.key }.filter { it in energy }.toSet())
        assertEquals(setOf("battery", "autonomy", "battery_charging"), build("Electric").map { it.key }.filter { it in energy }.toSet())
        assertTrue(build("Unknown").none { it.key in energy })
        assertEquals(emptyList<Any>(), build("Hybrid", st = null))
    }

    /**
     * Known keys get fixed labels; an unknown opening id falls back to the id itself, engine.a.b
     * gives "Moteur a — b", an opening key with an extra segment and a wholly unknown key come
     * back unchanged.
     */
    @Test fun labelForCompositeKeys() {
        assertEquals("Verrouillage central", SensorCatalog.labelFor("doors_locked"))
        assertEquals("Coffre", SensorCatalog.labelFor("opening.Trunk"))
        assertEquals("Xyz", SensorCatalog.labelFor("opening.Xyz"))
        assertEquals("Antibrouillard avant gauche", SensorCatalog.labelFor("fog.Front.Left"))
        assertEquals("Clignotant arrière droit", SensorCatalog.labelFor("turn.Rear.Right"))
        assertEquals("Ceinture conducteur", SensorCatalog.labelFor("belt.Driver"))
        assertEquals("Moteur a — b", SensorCatalog.labelFor("engine.a.b"))
        assertEquals("opening.a.b", SensorCatalog.labelFor("opening.a.b"))
        assertEquals("inconnu", SensorCatalog.labelFor("inconnu"))
    }
}
