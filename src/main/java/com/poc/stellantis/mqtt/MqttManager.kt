package com.poc.stellantis.mqtt

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

/**
 * Session MQTT Connect Car une fois connectée :
 *
 *  - les commandes sont publiées sur `from/cid/{cid}{service}`;
 *  - on écoute deux familles de topics :
 *      • `to/cid/{cid}/#` — accusés de réception des commandes,
 *      • `events/MPHRTServices/{vin}` — événements poussés par le véhicule.
 *
 * La reconnexion automatique est gérée par le client Paho.
 */
class MqttManager {

    data class CommandResult(
        val correlationId: String,
        val code: String,          // 900, 502, failed, etc.
        val label: String,
        val vin: String?,
        val reason: String?
    )

    var onResult: ((CommandResult) -> Unit)? = null
    var onConnectionChanged: ((Boolean) -> Unit)? = null
    /**
     * Rappelé quand une réponse 400 arrive alors qu'une requête a été mémorisée.
     * Reçoit le service et les paramètres de cette requête, puis le `correlationId`
     * de la réponse.
     */
    var onTokenRejected: ((service: String, params: JSONObject, correlationId: String) -> Unit)? = null

    private var client: MqttClient? = null
    /** Dernière requête envoyée avec `store = true`. */
    private var lastRequest: Pair<String, JSONObject>? = null  // service (suffixe du topic), params

    val isConnected: Boolean
        get() = client?.isConnected == true

    @Throws(MqttException::class)
    @Synchronized
    fun connect(accessToken: String, customerId: String, vins: List<String>) {
        // Any previous client is closed first, so one manager never holds two live sessions.
        disconnectQuietly()
        val clientId = ""
        val persistence = MemoryPersistence()
        val c = MqttClient(SERVER, clientId, persistence)
        val opts = MqttConnectOptions().apply {
            isCleanSession = true
            mqttVersion = MqttConnectOptions.MQTT_VERSION_3_1_1
            keepAliveInterval = KEEP_ALIVE_S
            connectionTimeout = 30
            userName = "IMA_OAUTH_ACCESS_TOKEN"
            password = accessToken.toCharArray()
            isAutomaticReconnect = true
        }
        // Subscriptions are made in connectComplete because a clean session drops them. This way
        // they are redone after each automatic reconnect.
        c.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                try {
                    // Retour des commandes
                    c.subscribe("$RESP_TOPIC$customerId/#", QOS)
                    // Événements poussés par chaque véhicule
                    vins.forEach { vin -> c.subscribe("$EVENT_TOPIC$vin", QOS) }
                } catch (e: Exception) {
                    Log.w(TAG, "Échec de souscription : ${e.message}")
                }
                // Connection is reported as up even when a subscription failed.
                onConnectionChanged?.invoke(true)
            }
            override fun connectionLost(cause: Throwable?) {
                onConnectionChanged?.invoke(false)
            }
            override fun messageArrived(topic: String, message: MqttMessage) {
                handleMessage(topic, String(message.payload, Charsets.UTF_8))
            }
            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
        // The client is assigned only after connect succeeds. If connect throws, the client is
        // closed, client stays null and sendCommand refuses to publish.
        try { c.connect(opts) } catch (e: Exception) { c.close(); throw e }
        client = c
    }

    private fun handleMessage(topic: String, payload: String) {
        // On ne parse que les retours de commandes (topic de réponse)
        if (!topic.startsWith(RESP_TOPIC)) return
        try {
            val json = JSONObject(payload)
            val correlationId = json.optString("correlation_id")
            // An empty reason becomes null, so the match below and CommandResult never see "".
            val reason = json.optString("reason").let { if (it.isNotEmpty()) it else null }

            // A payload with neither return_code nor process_code is dropped silently. If both are
            // present, return_code wins.
            var code = when {
                json.has("return_code") -> json.optString("return_code")
                json.has("process_code") -> json.optString("process_code")
                else -> return
            }

            // Un 400 sur la clé de service signale une fonction non prise en charge ;
            // tout autre 400 est remonté avec la dernière requête mémorisée, sinon
            // traité comme un échec.
            if (code == "400") {
                if (reason == "[authorization.denied.cvs.response.no.matching.service.key]") {
                    code = "not_compatible"
                } else {
                    // The stored request is cleared before the callback, so each stored request
                    // reaches onTokenRejected at most once. A second 400 with no new stored
                    // request is reported as "failed".
                    val retained = lastRequest
                    if (retained != null) {
                        lastRequest = null
                        onTokenRejected?.invoke(retained.first, retained.second, correlationId)
                        return
                    }
                    code = "failed"
                }
            }

            // Le code 113 est présenté comme un échec.
            if (code == "113") {
                code = "failed"
            }
            val label = resultLabel(code)
            onResult?.invoke(
                CommandResult(
                    correlationId = correlationId,
                    code = code,
                    label = label,
                    vin = json.optString("vin").takeIf { it.isNotEmpty() },
                    reason = reason
                )
            )
        } catch (e: Exception) {
            Log.w(TAG, "Message illisible : ${e.message}")
        }
    }

    fun sendCommand(
        accessToken: String,
        customerId: String,
        vin: String,
        service: String,
        params: JSONObject,
        store: Boolean = true,
        correlationId: String? = null
    ): String {
        val c = client ?: throw IllegalStateException("Client MQTT non connecté")
        val now = Date()
        // A caller-supplied id is reused as is. A generated id is 32 hex characters from the UUID
        // plus 17 timestamp digits, 49 characters in all.
        val baseCid = correlationId ?: buildCorrelationId(now)
        // The date is formatted in UTC, which matches the literal Z suffix.
        val reqDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(now)

        val body = JSONObject()
            .put("access_token", accessToken)
            .put("customer_id", customerId)
            .put("correlation_id", baseCid)
            .put("req_date", reqDate)
            .put("vin", vin)
            .put("req_parameters", params)
            .toString()

        // No separator is added between customerId and service, so service supplies its own
        // leading one.
        val topic = "$REQ_TOPIC$customerId$service"
        c.publish(topic, body.toByteArray(Charsets.UTF_8), QOS, false)
        // The request is stored only after publish returns. If publish throws, the previously
        // stored request is kept.
        if (store) {
            lastRequest = service to params
        }
        return baseCid
    }

    private fun buildCorrelationId(now: Date): String {
        val uuid = UUID.randomUUID().toString().replace("-", "")
        val date = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(now)
        return uuid + date
    }

    @Synchronized
    fun disconnectQuietly() {
        try {
            client?.apply {
                if (isConnected) disconnect()
                close()
            }
        } catch (e: Exception) {
            // on ignore : la déconnexion est best-effort
        } finally {
            // This runs even when disconnect or close throws, so isConnected reads false
            // afterwards.
            client = null
        }
    }

    companion object {
        private const val TAG = "StellantisMqtt"
        /** Adresse du broker ; la propriété système `stellantis.mqtt.server` la remplace. */
        val SERVER: String = System.getProperty("stellantis.mqtt.server") ?: "ssl://mwa.mpsa.com:8885"
        const val KEEP_ALIVE_S = 120
        /**
         * QoS 0 is at most once delivery with no retries, so deliveryComplete has nothing to
         * track.
         */
        const val QOS = 0
        const val RESP_TOPIC = "psa/RemoteServices/to/cid/"
        const val REQ_TOPIC = "psa/RemoteServices/from/cid/"
        const val EVENT_TOPIC = "psa/RemoteServices/events/MPHRTServices/"

        /** Libellés des codes de retour. */
        fun resultLabel(code: String): String = when (code) {
            "0" -> "Terminé"
            "900" -> "Accepté"
            "903" -> "Transmis"
            "500" -> "Erreur"
            "502" -> "Doublon"
            "300" -> "Annulé"
            "422" -> "Confidentialité activée"
            "901" -> "Véhicule en veille"
            "113" -> "Échec (VIN)"
            "failed" -> "Échec"                 // substitut de 113 et de certains 400
            "not_compatible" -> "Non compatible avec ce véhicule"   // substitut d'un 400 sur la clé de service
            else -> "Code $code"
        }
    }
}
