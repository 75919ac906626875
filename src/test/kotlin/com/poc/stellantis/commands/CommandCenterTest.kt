/*
 * Checks CommandCenter's rules without a broker: the JSON parameters built for each command, the
 * four preconditioning slots rebuilt from a vehicle status, and which commands isAvailable allows.
 * connect swaps the MQTT manager's private client for one that only reports itself connected. This
 * lets isAvailable get past the connection check and apply its other rules.
 */
package com.poc.stellantis.commands

import com.poc.stellantis.commands.CommandCenter.Command
import com.poc.stellantis.mqtt.MqttManager
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommandCenterTest {

    private val cc = CommandCenter(RuntimeEnvironment.getApplication())

    /** Client MQTT qui se dit connecté, sans broker (le constructeur ne se connecte pas). */
    private fun connect() {
        val fake = object : MqttClient("tcp://127.0.0.1:1", "t", MemoryPersistence()) {
            override fun isConnected() = true
        }
        // Replaces the private client field inside cc.mqtt by reflection. Without this,
        // isConnected stays false and every command is refused.
        MqttManager::class.java.getDeclaredField("client").apply { isAccessible = true }.set(cc.mqtt, fake)
    }

    /**
     * Parameters are compared as text, so key order and value types matter: the horn count and
     * light duration are strings, while the charge hour and minute are numbers.
     */
    @Test fun paramsPerCommand() {
        // This is the shared prefix of the charge parameters for hour 6 and minute 30. Only
        // CHARGE_START asks for an immediate charge; STOP and SCHEDULE send delayed.
        val charge = """{"program":{"hour":6,"minute":30},"type":"""
        mapOf(
            Command.WAKEUP to """{"action":"state"}""", Command.DOORS_LOCK to """{"action":"lock"}""",
            Command.DOORS_UNLOCK to """{"action":"unlock"}""", Command.HORN to """{"nb_horn":"2","action":"activate"}""",
            Command.LIGHTS to """{"duration":"10","action":"activate"}""", Command.CHARGE_START to charge + "\"immediate\"}",
            Command.CHARGE_STOP to charge + "\"delayed\"}", Command.CHARGE_SCHEDULE to charge + "\"delayed\"}",
        ).forEach { (c, json) -> assertEquals(c.name, json, cc.buildParams(c, null, 6, 30).toString()) }
        // Without a status, the start request carries asap set to activate and all four program
        // slots.
        val start = cc.buildParams(Command.PRECOND_START, null)
        assertEquals("activate", start.getString("asap"))
        assertEquals(4, start.getJSONObject("programs").length())
        assertEquals("deactivate", cc.buildParams(Command.PRECOND_STOP, null).getString("asap"))
    }

    @Test fun preconditioningProgramsFromStatus() {
        // The exact form of an unused slot, compared as text.
        val empty = """{"day":[0,0,0,0,0,0,0],"hour":34,"minute":7,"on":0}"""
        fun programs(status: String?) = cc.preconditioningPrograms(status?.let { JSONObject(it) })
        fun slots(p: JSONObject) = (1..4).map { p.getJSONObject("program$it").toString() }
        assertEquals(List(4) { empty }, slots(programs(null)))

        // When both spellings are present, only the double-n key is read, so slot 1, which exists
        // only under the other key, stays empty. Slot 2 maps Mon and Sun to the first and last of
        // seven flags, at 7 h 15. Disabled slot 3 keeps its days and time with on set to 0. Slot
        // 4's unparsable start leaves it empty, and slot 5 lies outside 1..4 and is dropped.
        val p = programs("""{"preconditionning":{"airConditioning":{"programs":[
            {"slot":2,"enabled":true,"start":"PT7H15M","occurence":{"day":["Mon","Sun"]}},
            {"slot":3,"enabled":false,"start":"PT6H","occurence":{"day":["Wed","Sat"]}},
            {"slot":4,"enabled":true,"start":"bientôt","occurence":{"day":["Mon"]}},
            {"slot":5,"enabled":true,"start":"PT1H","occurence":{"day":["Mon"]}}]}},
            "preconditioning":{"airConditioning":{"programs":[
            {"slot":1,"enabled":true,"start":"PT1H","occurence":{"day":["Mon"]}}]}}}""")
        assertEquals(4, p.length())
        assertEquals(listOf(empty,
            """{"day":[1,0,0,0,0,0,1],"hour":7,"minute":15,"on":1}""",
            """{"day":[0,0,1,0,0,1,0],"hour":6,"minute":0,"on":0}""",
            empty), slots(p))
        // Orthographe simple seule
        val single = programs("""{"preconditioning":{"airConditioning":{"programs":[
            {"slot":1,"enabled":true,"start":"PT0H45M","occurence":{"day":["Fri"]}}]}}}""")
        // PT0H45M gives hour 0 and minute 45, and Fri sets the fifth flag.
        assertEquals("""{"day":[0,0,0,0,1,0,0],"hour":0,"minute":45,"on":1}""", slots(single)[0])
    }

    /**
     * A fresh CommandCenter has no connected client, so even a full battery makes nothing
     * available.
     */
    @Test fun nothingAvailableWithoutConnection() {
        assertFalse(cc.isConnected)
        Command.values().forEach { assertFalse(it.name, cc.isAvailable(it, "Electric", mapOf("battery" to 80))) }
    }

    @Test fun availabilityRulesWhenConnected() {
        connect()
        // The motor defaults to Electric, and the pairs become the status map.
        fun ok(c: Command, motor: String = "Electric", vararg v: Pair<String, Any?>) = cc.isAvailable(c, motor, mapOf(*v))
        assertTrue(ok(Command.HORN, "Thermic"))
        assertTrue(ok(Command.CHARGE_SCHEDULE, "Hybrid"))
        // The horn works with any motor; a charge schedule needs Electric or Hybrid.
        assertFalse(ok(Command.CHARGE_SCHEDULE, "Thermic"))

        // CHARGE_START needs a start time, a non-thermal motor, and either a Stopped charge or a
        // Finished one with battery below 100. A battery given as the string "80" counts; a
        // missing battery does not.
        val t = "time_battery_charging_start" to "PT22H"
        assertTrue(ok(Command.CHARGE_START, "Electric", "battery_charging" to "Stopped", t))
        assertFalse(ok(Command.CHARGE_START, "Electric", "battery_charging" to "Stopped"))
        assertFalse(ok(Command.CHARGE_START, "Thermic", "battery_charging" to "Stopped", t))
        assertFalse(ok(Command.CHARGE_START, "Electric", "battery_charging" to "InProgress", t))
        assertTrue(ok(Command.CHARGE_START, "Electric", "battery_charging" to "Finished", "battery" to "80", t))
        assertFalse(ok(Command.CHARGE_START, "Electric", "battery_charging" to "Finished", "battery" to 100, t))
        assertFalse(ok(Command.CHARGE_START, "Electric", "battery_charging" to "Finished", t))
        // CHARGE_STOP is available only while charging is InProgress.
        assertTrue(ok(Command.CHARGE_STOP, "Hybrid", "battery_charging" to "InProgress", t))
        assertFalse(ok(Command.CHARGE_STOP, "Hybrid", "battery_charging" to "Stopped", t))
        assertFalse(ok(Command.CHARGE_STOP, "Hybrid", "battery_charging" to "Finished", "battery" to 50, t))

        // Preconditioning needs a non-thermal motor and doors that are not Unlocked. The battery
        // must be at least 20, or lower only while battery_charging_on is the boolean true: the
        // string "true" and a battery of 19.9 are refused.
        for (c in listOf(Command.PRECOND_START, Command.PRECOND_STOP)) {
            assertTrue(ok(c, "Electric", "battery" to 20))  // portes inconnues = verrouillées
            assertTrue(ok(c, "Electric", "battery" to 15, "battery_charging_on" to true, "doors" to "Locked"))
            assertFalse(ok(c, "Electric", "battery" to 15, "battery_charging_on" to "true"))
            assertFalse(ok(c, "Electric", "battery" to 19.9))
            assertFalse(ok(c, "Electric", "battery" to 80, "doors" to "Unlocked"))
            assertFalse(ok(c, "Thermic", "battery" to 80))
        }
    }
}
