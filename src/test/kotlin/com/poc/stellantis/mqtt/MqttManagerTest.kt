/*
 * Feeds raw payloads to MqttManager's private handleMessage by reflection and records what
 * onResult and onTokenRejected receive. A return code 400 depends on its reason and on the stored
 * lastRequest. An incompatible-service reason gives not_compatible. Any other reason hands the
 * stored request once to onTokenRejected, and a later 400 with no request left is a plain failure.
 */
package com.poc.stellantis.mqtt

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

/** Codes de retour des commandes (handleMessage, privé, appelé par réflexion). */
class MqttManagerTest {

    private val mqtt = MqttManager()
    private val results = mutableListOf<MqttManager.CommandResult>()
    private val rejected = mutableListOf<Triple<String, String, String>>()

    init {
        mqtt.onResult = { results += it }
        mqtt.onTokenRejected = { service, params, cid -> rejected += Triple(service, params.toString(), cid) }
    }

    /**
     * Defaults to the response topic for customer C1.
     */
    private fun receive(payload: String, topic: String = MqttManager.RESP_TOPIC + "C1/VehCharge") {
        MqttManager::class.java.getDeclaredMethod("handleMessage", String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(mqtt, topic, payload)
    }

    /**
     * Sets the private lastRequest pair that a token rejection replays.
     */
    private fun storeRequest(service: String, params: JSONObject) =
        MqttManager::class.java.getDeclaredField("lastRequest").apply { isAccessible = true }
            .set(mqtt, service to params)

    private fun last() = results.last().let { listOf(it.correlationId, it.code, it.label) }

    @Test fun codesAndLabels() {
        // A message on the event topic and a response without return_code or process_code both
        // produce no result.
        receive("""{"return_code":"900"}""", MqttManager.EVENT_TOPIC + "VIN1")
        receive("""{"correlation_id":"c0","vin":"VIN1"}""")  // ni return_code ni process_code
        assertTrue(results.isEmpty())

        // return_code takes precedence over process_code as the shown code, and an empty reason
        // becomes null.
        receive("""{"correlation_id":"c1","return_code":"900","process_code":"0","vin":"VIN1","reason":""}""")
        assertEquals(listOf("c1", "900", "Accepté"), last())
        assertEquals("VIN1", results.last().vin)
        assertNull(results.last().reason)
        receive("""{"correlation_id":"c2","process_code":"0"}""")
        assertEquals(listOf("c2", "0", "Terminé"), last())
        assertNull(results.last().vin)
        // Code 113 maps to failed; an unknown code becomes "Code" followed by its number.
        receive("""{"correlation_id":"c3","return_code":"113","reason":"vin"}""")
        assertEquals(listOf("c3", "failed", "Échec"), last())
        receive("""{"correlation_id":"c4","return_code":"777"}""")
        assertEquals(listOf("c4", "777", "Code 777"), last())
    }

    @Test fun code400TokenRejectedOnceThenFailed() {
        storeRequest("/Doors", JSONObject().put("action", "lock"))
        val denied = "[authorization.denied.cvs.response.no.matching.service.key]"
        receive("""{"correlation_id":"n1","return_code":"400","reason":"$denied"}""")
        assertEquals(listOf("n1", "not_compatible", "Non compatible avec ce véhicule"), last())
        assertTrue("la requête mémorisée reste", rejected.isEmpty())

        // A 400 with another reason replays the stored request under the new correlation id and
        // emits no result.
        receive("""{"correlation_id":"r1","return_code":"400","reason":"token"}""")
        assertEquals(listOf(Triple("/Doors", """{"action":"lock"}""", "r1")), rejected)
        assertEquals(1, results.size)  // pas de résultat pour ce 400

        // The stored request has been used up, so this 400 is a plain failure.
        receive("""{"correlation_id":"r2","process_code":"400"}""")
        assertEquals(1, rejected.size)
        assertEquals(listOf("r2", "failed", "Échec"), last())
    }
}
