/*
 * Tests VehicleSensors. resolve walks a JSON tree along Seg steps, and buildReadings turns a
 * status document into a Snapshot of raw values and displayed readings for a given country and
 * motorization. buildTripReadings formats one trip, and parsePt and prettyTime parse durations and
 * timestamps. The default time zone is forced to UTC around every test so formatted times are
 * stable, then restored. read passes an optional previous map that buildReadings uses to carry
 * values across calls.
 */
package com.poc.stellantis.sensors

import com.poc.stellantis.sensors.VehicleSensors.Seg
import java.util.TimeZone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test

class VehicleSensorsTest {

    private val savedZone = TimeZone.getDefault()
    @Before fun utc() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    @After fun restoreZone() = TimeZone.setDefault(savedZone)

    /**
     * extra is spliced inside the object after autonomy, so it must begin with a comma.
     */
    private fun elec(extra: String = "", level: Any = 80, autonomy: Any = 200) = """
        {"type":"Electric","level":$level,"autonomy":$autonomy$extra}"""

    private fun read(status: String, country: String = "FR", motor: String = "Electric",
                     previous: MutableMap<String, Any?> = HashMap()) =
        VehicleSensors.buildReadings(JSONObject(status), country, motor, previous)

    /**
     * Gives the value/unit pair of the first reading with that key, or null when buildReadings
     * produced none.
     */
    private fun VehicleSensors.Snapshot.shown(key: String) = readings.find { it.key == key }?.let { it.value to it.unit }

    /**
     * Key steps into objects, Index into arrays, and Match picks the first array object whose
     * field equals the value, skipping non-objects like "x", so v is 2, not 3. A missing key, a
     * JSON null, no match, or Index on an object all give null.
     */
    @Test fun resolveKeysIndexesAndListMatch() {
        val root = JSONObject("""{"a":{"b":[{"type":"Fuel","v":1},"x",{"type":"Electric","v":2},{"type":"Electric","v":3}]},"n":null}""")
        assertEquals(2, VehicleSensors.resolve(root, listOf(Seg.Key("a"), Seg.Key("b"), Seg.Match("type", "Electric"), Seg.Key("v"))))
        assertEquals("x", VehicleSensors.resolve(root, listOf(Seg.Key("a"), Seg.Key("b"), Seg.Index(1))))
        assertNull(VehicleSensors.resolve(root, listOf(Seg.Key("a"), Seg.Key("b"), Seg.Match("type", "Hydrogen"), Seg.Key("v"))))
        assertNull(VehicleSensors.resolve(root, listOf(Seg.Key("n"))))
        assertNull(VehicleSensors.resolve(root, listOf(Seg.Index(0))))
        assertNull(VehicleSensors.resolve(root, listOf(Seg.Key("a"), Seg.Key("zz"), Seg.Key("v"))))
    }

    /**
     * Traced: capacity 52000 gives 52 kWh; residual 0.5 is under 1 Wh and dropped; Slow becomes
     * "Lente"; PT22H5M shows as 22:05; an unreadable remainingTime gives no end reading; status
     * InProgress sets battery_charging_on.
     */
    @Test fun electricReadingsUnitsAndConversions() {
        val charging = ""","extension":{"electric":{
            "battery":{"load":{"capacity":52000,"residual":0.5}},
            "charging":{"chargingMode":"Slow","nextDelayedTime":"PT22H5M","remainingTime":"garbage","status":"InProgress"}}}"""
        val s = read("""{"energies":[${elec(charging)}]}""")
        assertEquals("80" to "%", s.shown("battery"))
        assertEquals("200" to "km", s.shown("autonomy"))
        assertEquals("52" to "kWh", s.shown("battery_capacity"))
        assertNull(s.shown("battery_residual"))  // < 1 Wh : écarté
        assertEquals("Lente" to "", s.shown("battery_charging_type"))
        assertEquals("22:05" to "", s.shown("time_battery_charging_start"))
        assertNull(s.shown("battery_charging_end"))  // durée illisible
        assertEquals(true, s.values["battery_charging_on"])

        // Niveau > 90 avec autonomie nulle : ramené à 0 ; autonomie absente : gardé
        assertEquals(0, read("""{"energies":[${elec(level = 95, autonomy = 0)}]}""").values["battery"])
        // Together with the line above: above 90 with autonomy 0 the level is forced to 0, with no
        // autonomy field 95 is kept, and 90 itself stays 90, so the cut starts strictly above 90.
        assertEquals(95, read("""{"energies":[{"type":"Electric","level":95}]}""").values["battery"])
        assertEquals(90, read("""{"energies":[${elec(level = 90, autonomy = 0)}]}""").values["battery"])

        // Thermique : aucune donnée batterie
        val t = read("""{"energies":[${elec()},{"type":"Fuel","level":40,"extension":{"fuel":{"consumptions":{"total":1234}}}}]}""", motor = "Thermic")
        // Thermic drops battery readings even though an Electric entry exists; fuel consumption
        // total 1234 shows as 12.34 L.
        assertNull(t.shown("battery"))
        assertEquals("40" to "%", t.shown("fuel"))
        assertEquals("12.34" to "L", t.shown("fuel_consumption_total"))
        // Hybride : pas de capacité batterie (électrique seulement)
        assertFalse(read("""{"energies":[${elec(charging)}]}""", motor = "Hybrid").values.containsKey("battery_capacity"))
    }

    /**
     * GB values pass through (212 stays 212); for US, matched regardless of case, 212 becomes 100
     * and the string "50" becomes 10, while the unit label stays °C. Electric gets no engine
     * temperatures.
     */
    @Test fun engineTemperaturesInFahrenheitCountries() {
        val st = """{"engines":[{"extension":{"thermic":{"coolant":{"temp":212},"oil":{"temp":"50"}}}}]}"""
        assertEquals("212" to "°C", read(st, "GB", "Thermic").shown("coolant_temperature"))
        assertEquals("100" to "°C", read(st, "us", "Hybrid").shown("coolant_temperature"))
        assertEquals("10" to "°C", read(st, "US", "Thermic").shown("oil_temperature"))
        assertNull(read(st, "US", "Electric").shown("coolant_temperature"))
    }

    /**
     * Mileage: nothing before means no reading; 1234 is remembered in prev; an absent value or a 0
     * falls back to 1234; a new non-zero 1300 replaces it.
     */
    @Test fun mileageFallsBackToPreviousValue() {
        val prev = HashMap<String, Any?>()
        assertNull(read("{}", previous = prev).shown("mileage"))  // rien avant : pas de relevé
        assertEquals("1234" to "km", read("""{"odometer":{"mileage":1234}}""", previous = prev).shown("mileage"))
        assertEquals("1234" to "km", read("{}", previous = prev).shown("mileage"))
        assertEquals("1234" to "km", read("""{"odometer":{"mileage":0}}""", previous = prev).shown("mileage"))
        assertEquals("1300" to "km", read("""{"odometer":{"mileage":1300}}""", previous = prev).shown("mileage"))
    }

    @Test fun binarySensorsOpeningsFogAndPosition() {
        val s = read("""{
            "doorsState":{"lockedStates":["Locked","unlocked"],
                          "opening":[{"identifier":"Driver","state":"Open"},{"identifier":"Trunk","state":"Closed"},"x"]},
            "kinetic":{"moving":false},
            "lightingSystem":{"fog":[{"position":"Front","direction":"Left","status":"On"},
                                     {"position":"Rear","direction":"Right","status":"on"},
                                     {"position":"Rear","direction":"Left","status":"Off"}]},
            "lastPosition":{"geometry":{"coordinates":[2.35,48.85,35.5]},"properties":{"heading":271.4}}}""")
        // doors joins lockedStates in order; the shown value prefixes it with OUI, and the ids
        // list skips the non-object "x".
        assertEquals("Locked, unlocked", s.values["doors"])
        assertEquals("OUI   [Locked, unlocked]", s.shown("doors")?.first)
        assertEquals(false, s.values["moving_on"])
        assertEquals(listOf("Driver", "Trunk"), s.values["openings_ids"])
        // Fog status is matched regardless of case, so "on" counts: two lamps, named in French in
        // input order.
        assertEquals(2, s.values["fog_count"])
        assertEquals("avant gauche, arrière droit", s.values["fog_list"])
        // Coordinates are longitude, latitude, elevation; heading 271.4 rounds to "271".
        assertEquals(48.85, s.values["latitude"])
        assertEquals("35.5" to "m", s.shown("elevation"))
        assertEquals("271" to "°", s.shown("heading"))
        // An empty fog list yields no fog_ keys, and a single coordinate yields no latitude.
        assertFalse(read("""{"lightingSystem":{"fog":[]},"lastPosition":{"geometry":{"coordinates":[2.35]}}}""")
            .values.keys.any { it.startsWith("fog_") || it == "latitude" })
    }

    /**
     * Only the last trip counts, not the first one with distance 99. Traced: 12.347 gives 12.35
     * km, 3725 s gives 01:02:05, 1234.4 gives 1234 km, and avgSpeed 10 gives 36 km/h. Consumption
     * 2000 gives 2 kWh and Fuel 550 gives 5.5 L, while the zero maxSpeed and avgConsumption
     * produce no reading.
     */
    @Test fun lastTripReadings() {
        val trips = JSONObject("""{"_embedded":{"trips":[{"distance":99},
            {"distance":12.347,"duration":3725,"startMileage":1234.4,"kinetic":{"avgSpeed":10,"maxSpeed":0},
             "energyConsumptions":[{"type":"Electric","consumption":2000,"avgConsumption":0},{"type":"Fuel","consumption":550}]}]}}""")
        val plain = VehicleSensors.buildTripReadings(trips).associate { it.key to (it.value to it.unit) }
        assertEquals(mapOf(
            "distance" to ("12.35" to "km"), "duration" to ("01:02:05" to ""),
            "start_mileage" to ("1234" to "km"), "avg_speed" to ("36" to "km/h"),
            "cons_Electric" to ("2" to "kWh"), "cons_Fuel" to ("5.5" to "L"),
        ), plain)
        // With correctionOn, the same Electric consumption shows 2.69 instead of 2.
        val corrected = VehicleSensors.buildTripReadings(trips, correctionOn = true).first { it.key == "cons_Electric" }
        assertEquals("2.69", corrected.value)
        // No trips, or no _embedded at all, gives an empty list.
        assertEquals(emptyList<Any>(), VehicleSensors.buildTripReadings(JSONObject("""{"_embedded":{"trips":[]}}""")))
        assertEquals(emptyList<Any>(), VehicleSensors.buildTripReadings(JSONObject()))
    }

    /**
     * Hours and minutes are read after trimming; seconds alone give 0 to 0; a bare PT or a missing
     * PT prefix gives null.
     */
    @Test fun parsePtDurations() {
        assertEquals(2 to 30, VehicleSensors.parsePt("PT2H30M"))
        assertEquals(0 to 90, VehicleSensors.parsePt(" PT90M "))
        assertEquals(0 to 0, VehicleSensors.parsePt("PT45S"))
        assertNull(VehicleSensors.parsePt("PT"))
        assertNull(VehicleSensors.parsePt("2H30M"))
    }

    /**
     * Output is day/month hour:minute in the default zone, here UTC, so +02:00 moves 10:20 to
     * 08:20; unparseable text comes back unchanged and null stays null.
     */
    @Test fun prettyTimeFormats() {
        assertEquals("01/05 10:20", VehicleSensors.prettyTime("2024-05-01T10:20:30Z"))
        assertEquals("01/05 08:20", VehicleSensors.prettyTime("2024-05-01T10:20:30.5+02:00"))
        assertEquals("hier", VehicleSensors.prettyTime("hier"))
        assertNull(VehicleSensors.prettyTime(null))
    }

    /**
     * Integer rounding must keep trailing zeros: 270.4 gives "270" and 1000.4 gives "1000".
     */
    @Test fun integerRoundingKeepsItsZeros() {
        assertEquals("270" to "°", read("""{"lastPosition":{"properties":{"heading":270.4}}}""").shown("heading"))
        assertEquals("1000", VehicleSensors.buildTripReadings(JSONObject("""{"_embedded":{"trips":[{"startMileage":1000.4}]}}""")).single().value)
    }
}
