// Remplace le broker MQTT et le véhicule qui exécute les commandes à distance reçues par ce broker.
package com.poc.stellantis.stubs

import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.broker.security.IAuthenticator
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptPublishMessage
import io.netty.buffer.Unpooled
import io.netty.handler.codec.mqtt.MqttMessageBuilders
import io.netty.handler.codec.mqtt.MqttQoS
import java.util.Properties
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

const val MQTT_USER = "IMA_OAUTH_ACCESS_TOKEN"
private const val FROM = "psa/RemoteServices/from/cid/"
private const val TO = "psa/RemoteServices/to/cid/"
private const val NO_SERVICE = "[authorization.denied.cvs.response.no.matching.service.key]"

private lateinit var broker: Server

/**
 * Les réponses sont publiées hors du fil de l'intercepteur, pour ne pas bloquer le broker, et
 * environ une seconde plus tard, comme le fait un vrai véhicule.
 */
private val replies = Executors.newSingleThreadScheduledExecutor()

fun startBroker(port: Int) {
    val props = Properties().apply {
        setProperty("host", "127.0.0.1")
        setProperty("port", port.toString())
        setProperty("websocket_port", "disabled")
        setProperty("persistence_enabled", "false")
        setProperty("telemetry_enabled", "false")
        setProperty("allow_anonymous", "false")
        setProperty("allow_zero_byte_client_id", "true")
    }
    // Seul l'utilisateur technique est admis, avec pour mot de passe un jeton MQTT encore valide.
    val auth = IAuthenticator { _, user, password ->
        user == MQTT_USER && password != null &&
            synchronized(State) { State.mqttAccount(String(password, Charsets.UTF_8)) != null }
    }
    broker = Server()
    broker.startServer(MemoryConfig(props), listOf(Car), null, auth, null)
}

/** Le véhicule : écoute les requêtes `from/cid/{cid}{service}` et répond sur `to/cid/{cid}{service}`. */
object Car : AbstractInterceptHandler() {
    override fun getID() = "vehicule-de-remplacement"

    override fun onSessionLoopError(error: Throwable) {
        error.printStackTrace()
    }

    override fun onPublish(msg: InterceptPublishMessage) {
        val topic = msg.topicName
        if (!topic.startsWith(FROM)) return
        val rest = topic.removePrefix(FROM)
        val cid = rest.substringBefore('/')
        val service = rest.removePrefix(cid)
        val req = try {
            JSONObject(msg.payload.toString(Charsets.UTF_8))
        } catch (e: Exception) {
            println("MQTT : requête illisible sur $topic")
            return
        }
        val answer = try {
            synchronized(State) { execute(cid, service, req) }
        } catch (e: Exception) {
            answer("500", "Erreur interne : ${e.message}")
        }
        val payload = answer.put("correlation_id", req.optString("correlation_id")).put("vin", req.optString("vin"))
        println("MQTT $service ${req.optString("vin")} -> ${payload.optString("return_code")} ${payload.optString("reason")}")
        replies.schedule({
            broker.internalPublish(MqttMessageBuilders.publish()
                .topicName("$TO$cid$service").retained(false).qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.copiedBuffer(payload.toString().toByteArray())).build(), "vehicule")
        }, 1, TimeUnit.SECONDS)
    }

    private fun answer(code: String, reason: String? = null) =
        obj("return_code" to code).apply { if (reason != null) put("reason", reason) }

    /** Applique la commande à l'état du véhicule et rend le code de retour. */
    private fun execute(cid: String, service: String, req: JSONObject): JSONObject {
        val account = State.byCustomer(cid)
        if (account == null || State.mqttAccount(req.optString("access_token")) !== account ||
            req.optString("customer_id", cid) != cid
        ) {
            return answer("400", "[authorization.denied.token.invalid]")
        }
        val v = account.vehicles.firstOrNull { it.vin == req.optString("vin") } ?: return answer("113", "VIN inconnu")
        val p = req.optJSONObject("req_parameters") ?: JSONObject()
        val s = v.status
        // The horn and lights commands change no stored status here and only get return code 0,
        // whereas a real vehicle would sound the horn or flash its lights.
        when (service) {
            "/Horn", "/Lights", "/VehCharge/state" -> Unit
            "/Doors" -> {
                val state = when (p.optString("action")) {
                    "lock" -> "Locked"
                    "unlock" -> "Unlocked"
                    else -> return answer("500", "Action inconnue")
                }
                val doors = s.optJSONObject("doorsState") ?: JSONObject().also { s.put("doorsState", it) }
                doors.put("lockedStates", JSONArray().put(state))
            }
            "/VehCharge" -> {
                val charging = electric(s)?.optJSONObject("charging")
                if (!v.hasElectric() || charging == null) return answer("400", NO_SERVICE)
                when (p.optString("type")) {
                    "immediate" -> charging.put("status", "InProgress")
                    "delayed" -> {
                        val prog = p.optJSONObject("program") ?: JSONObject()
                        if (charging.optString("status") == "InProgress") charging.put("status", "Stopped")
                        charging.put("nextDelayedTime", "PT%dH%02dM".format(prog.optInt("hour"), prog.optInt("minute")))
                    }
                    else -> return answer("500", "Type de charge inconnu")
                }
            }
            "/ThermalPrecond" -> {
                val air = s.optJSONObject("preconditioning")?.optJSONObject("airConditioning")
                if (!v.hasElectric() || air == null) return answer("400", NO_SERVICE)
                when (p.optString("asap")) {
                    "activate" -> air.put("status", "Enabled")
                    "deactivate" -> air.put("status", "Disabled")
                    else -> return answer("500", "Action inconnue")
                }
            }
            else -> return answer("400", NO_SERVICE)
        }
        return answer("0")
    }

    /** Bloc `extension.electric` de l'énergie électrique, s'il existe. */
    private fun electric(status: JSONObject): JSONObject? {
        val energies = status.optJSONArray("energies") ?: return null
        for (i in 0 until energies.length()) {
            val e = energies.optJSONObject(i) ?: continue
            if (e.optString("type") == "Electric") return e.optJSONObject("extension")?.optJSONObject("electric")
        }
        return null
    }
}
