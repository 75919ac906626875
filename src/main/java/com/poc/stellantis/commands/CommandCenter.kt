/*
 * Turns remote vehicle commands into MQTT messages and decides which commands may be offered. Each
 * send path first calls ensureMqttToken, which returns early, refreshes the MQTT token, or
 * reactivates with a code from the stored OTP generator. It then reads the token and customer id
 * from Session and passes them to MqttManager. buildParams maps each Command to its JSON payload.
 * Preconditioning payloads are rebuilt from the last vehicle status so that all four program slots
 * are sent back.
 */
package com.poc.stellantis.commands

import android.content.Context
import com.poc.stellantis.core.Session
import com.poc.stellantis.mqtt.MqttManager
import com.poc.stellantis.net.Http
import com.poc.stellantis.net.StellantisApi
import com.poc.stellantis.otp.OtpStore
import com.poc.stellantis.sensors.VehicleSensors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Centre des commandes à distance.
 *
 * Prérequis : identifiants d'activation OTP (cf. [Session.remoteCommandsConfigured]). Le jeton
 * MQTT se rafraîchit au besoin ; si son refresh_token est lui aussi expiré, l'app réactive seule
 * via l'OTP retenu.
 */
class CommandCenter(ctx: Context) {
    // Contexte applicatif pour l'API et la session.
    private val appCtx = ctx.applicationContext
    private val api = StellantisApi(appCtx)
    /**
     * Token freshness is checked through api but the token is read from session, so
     * ensureMqttToken must run before session.mqttAccessToken is read.
     */
    private val session = Session(appCtx)

    val mqtt = MqttManager()

    val isConfigured: Boolean get() = session.remoteCommandsConfigured
    val isConnected: Boolean get() = mqtt.isConnected

    /**
     * Thrown by ensureMqttToken and connect, while send reports the same missing values with
     * error(), so callers must handle both exception types.
     */
    class ActivationLostException(message: String) : Exception(message)

    /**
     * Garantit un access_token MQTT valide :
     * - refresh_token encore valide → rafraîchissement silencieux ;
     * - refresh_token lui aussi expiré → réactivation silencieuse via OTP ;
     * - aucun OTP retenu → [ActivationLostException].
     */
    suspend fun ensureMqttToken(force: Boolean = false) {
        /**
         * A still-valid token skips all work, and resend passes force = true to always renew.
         */
        if (!force && !api.mqttTokenNeedsRefresh()) return
        val customerId = session.customerId
            ?: throw ActivationLostException("Identifiant client absent : commandes jamais activées")
        /**
         * Refresh token expiry selects the path: if it is still valid, a plain refresh is enough;
         * if it has expired, the stored OTP generator is used.
         */
        if (!api.mqttRefreshTokenExpired()) {
            api.refreshMqttToken()
            return
        }
        val client = OtpStore.load(appCtx, customerId)
            ?: throw ActivationLostException("L'état d'activation (générateur OTP) est introuvable sur cet appareil")
        val otp = withContext(Dispatchers.IO) { client.generateOtpCode() }
        /**
         * The save happens before the network call, so the generator state is stored even if
         * getMqttTokenWithOtp throws.
         */
        OtpStore.save(appCtx, customerId, client) // persiste l'état du générateur après génération
        try {
            api.getMqttTokenWithOtp(otp)
        } catch (e: Http.AuthFailedException) {
            // Échec de la réactivation par OTP : on se rabat sur un rafraîchissement du jeton.
            api.refreshMqttToken()
        }
    }

    /** Ouvre la connexion MQTT avec un jeton garanti valide. */
    suspend fun connect(vins: List<String>): Unit = withContext(Dispatchers.IO) {
        ensureMqttToken()
        val token = session.mqttAccessToken ?: throw ActivationLostException("Aucun jeton MQTT disponible")
        // Unlike send, missing values here raise ActivationLostException rather than
        // IllegalStateException.
        val customerId = session.customerId ?: throw ActivationLostException("Identifiant client absent")
        mqtt.connect(token, customerId, vins)
    }

    fun disconnect() {
        mqtt.disconnectQuietly()
    }

    /**
     * Paramètres de commande.
     * Horaire par défaut : 34:07, valeur hors plage utilisée pour un programme vide.
     */
    fun buildParams(command: Command, status: JSONObject?, chargeHour: Int = EMPTY_HOUR, chargeMinute: Int = EMPTY_MINUTE): JSONObject = when (command) {
        Command.WAKEUP -> JSONObject().put("action", "state")
        Command.DOORS_LOCK -> JSONObject().put("action", "lock")
        Command.DOORS_UNLOCK -> JSONObject().put("action", "unlock")
        Command.HORN -> JSONObject().put("nb_horn", "2").put("action", "activate")
        Command.LIGHTS -> JSONObject().put("duration", "10").put("action", "activate")
        Command.CHARGE_START -> JSONObject()
            .put("program", JSONObject().put("hour", chargeHour).put("minute", chargeMinute))
            .put("type", "immediate")
        // Stop and schedule send the same delayed payload, which differs only in the time passed
        // in.
        Command.CHARGE_STOP, Command.CHARGE_SCHEDULE -> JSONObject()
            .put("program", JSONObject().put("hour", chargeHour).put("minute", chargeMinute))
            .put("type", "delayed")
        Command.PRECOND_START -> JSONObject()
            .put("asap", "activate")
            .put("programs", preconditioningPrograms(status))
        Command.PRECOND_STOP -> JSONObject()
            .put("asap", "deactivate")
            .put("programs", preconditioningPrograms(status))
    }

    /**
     * The same range both fills the default slots and validates slot numbers read from the status,
     * so changing it affects both.
     */
    private val preconditioningProgramIndices = 1..4

    /**
     * Reconstruit les programmes de préconditionnement 1..4 depuis le statut : chaque programme
     * absent ou illisible reste vide.
     */
    fun preconditioningPrograms(status: JSONObject?): JSONObject {
        val programs = JSONObject()
        // Pre-filling the slots guarantees program1..program4 are always present, even when status
        // is null or has no usable data.
        for (i in preconditioningProgramIndices) programs.put("program$i", emptyProgram())
        if (status == null) return programs

        // The "preconditionning" key is tried first and "preconditioning" second; if any level is
        // missing, the four empty programs are returned.
        val air = status.optJSONObject("preconditionning")?.optJSONObject("airConditioning")
            ?: status.optJSONObject("preconditioning")?.optJSONObject("airConditioning")
            ?: return programs
        val statusPrograms = air.optJSONArray("programs") ?: return programs

        // 1 si le jour figure dans la liste, 0 sinon.
        fun JSONArray.has(day: String): Int {
            // Linear scan that returns an Int rather than a Boolean because the payload encodes
            // each day as 0 or 1.
            for (d in 0 until length()) {
                if (optString(d) == day) return 1
            }
            return 0
        }

        for (i in 0 until statusPrograms.length()) {
            val program = statusPrograms.optJSONObject(i) ?: continue
            // A missing slot defaults to -1 and fails the range check, so it is skipped just like
            // slot 5 or 0.
            val slot = program.optInt("slot", -1).takeIf { it in preconditioningProgramIndices }
                ?: continue
            val occurrence = program.optJSONObject("occurence") ?: continue
            val days = occurrence.optJSONArray("day") ?: continue
            val start = program.optString("start").takeIf { it.isNotEmpty() } ?: continue
            // A start value that parsePt cannot read skips the program and leaves its slot empty.
            val time = VehicleSensors.parsePt(start) ?: continue
            val engineDays = JSONArray()
            // The order is fixed from Monday to Sunday, so for example ["Mon","Sun"] becomes
            // [1,0,0,0,0,0,1].
            engineDays.put(days.has("Mon")); engineDays.put(days.has("Tue"))
            engineDays.put(days.has("Wed")); engineDays.put(days.has("Thu"))
            engineDays.put(days.has("Fri")); engineDays.put(days.has("Sat"))
            engineDays.put(days.has("Sun"))
            // If two status entries share a slot, the later one overwrites the earlier. "on" is 1
            // only when enabled is true and is 0 when enabled is absent.
            programs.put(
                "program$slot",
                JSONObject()
                    .put("day", engineDays)
                    .put("hour", time.first)
                    .put("minute", time.second)
                    .put("on", if (program.optBoolean("enabled", false)) 1 else 0)
            )
        }
        return programs
    }

    private fun emptyProgram(): JSONObject {
        val days = JSONArray()
        // Seven zeros, one per weekday, so the empty program has no active day.
        repeat(7) { days.put(0) }
        return JSONObject().put("day", days).put("hour", EMPTY_HOUR).put("minute", EMPTY_MINUTE).put("on", 0)
    }

    /** Envoie une commande ; renvoie le correlation-id (pour suivi/renvoi). */
    suspend fun send(command: Command, vin: String, status: JSONObject?, chargeHour: Int = EMPTY_HOUR, chargeMinute: Int = EMPTY_MINUTE): String = withContext(Dispatchers.IO) {
        ensureMqttToken()
        val token = session.mqttAccessToken ?: error("Jeton MQTT absent")
        val customerId = session.customerId ?: error("customer_id absent")
        mqtt.sendCommand(token, customerId, vin, command.service, buildParams(command, status, chargeHour, chargeMinute))
    }

    /** Renvoie une commande déjà émise avec le même correlation-id, après rafraîchissement forcé du jeton. */
    suspend fun resend(service: String, params: JSONObject, vin: String, correlationId: String): Unit = withContext(Dispatchers.IO) {
        ensureMqttToken(force = true)
        // When the token or customer id is missing after the forced refresh, nothing is sent and
        // no error is raised.
        val token = session.mqttAccessToken ?: return@withContext
        val customerId = session.customerId ?: return@withContext
        // store = false together with the caller's correlation id means the original command
        // record is reused.
        mqtt.sendCommand(token, customerId, vin, service, params, store = false, correlationId = correlationId)
    }

    /**
     * Disponibilité d'une commande selon le dernier statut reçu. Les commandes de charge et de
     * préconditionnement sont réservées aux motorisations électrique/hybride.
     */
    fun isAvailable(command: Command, motorization: String, values: Map<String, Any?>): Boolean {
        // A disconnected client makes every command unavailable, including wakeup.
        if (!isConnected) return false
        val chargingStr = values["battery_charging"]?.toString()
        // The motorization string must match "Electric" or "Hybrid" exactly.
        val electrified = motorization == "Electric" || motorization == "Hybrid"

        // Accepts a number or a numeric string, so "85" becomes 85.0 and "n/a" becomes null.
        val battery = num(values, "battery")

        return when (command) {
            // chargeCommandBase only passes for InProgress, Stopped, or Finished, so with
            // InProgress excluded here, start is offered for Stopped, or for Finished below 100 %.
            Command.CHARGE_START -> electrified && chargingStr != "InProgress" && chargeCommandBase(chargingStr, battery, values)
            // Excluding Finished and Stopped leaves only InProgress able to pass
            // chargeCommandBase.
            Command.CHARGE_STOP -> electrified && chargingStr != "Finished" && chargingStr != "Stopped" && chargeCommandBase(chargingStr, battery, values)
            Command.CHARGE_SCHEDULE -> electrified
            Command.PRECOND_START, Command.PRECOND_STOP -> {
                if (!electrified) {
                    false
                } else {
                    // État des portes inconnu : considéré comme verrouillé.
                    val doorsLocked = values["doors"]?.toString()?.contains("Locked") ?: true
                    // For example, a battery of 19.5 with charging off is unavailable, but 19.5
                    // with battery_charging_on set to true is available if the doors are locked.
                    val batteryOk = battery != null && battery >= 20
                    // Only an actual Boolean true counts, so a string "true" is treated as off.
                    val chargingOn = values["battery_charging_on"]?.let { it == true } ?: false
                    doorsLocked && (batteryOk || chargingOn)
                }
            }
            else -> true // wakeup, portes, klaxon, phares
        }
    }

    private fun chargeCommandBase(chargingStr: String?, battery: Double?, values: Map<String, Any?>): Boolean {
        // Presence of any non-null value is enough; the time itself is not checked.
        val timeStartSet = values["time_battery_charging_start"] != null
        val trickleCharge = chargingStr == "InProgress" || chargingStr == "Stopped"
        // For example, Finished at 80 % gives true, while Finished at 100 % or with an unknown
        // battery gives false.
        val finished = chargingStr == "Finished" && battery != null && battery < 100
        return timeStartSet && (trickleCharge || finished)
    }

    private fun num(values: Map<String, Any?>, key: String): Double? = when (val v = values[key]) {
        is Number -> v.toDouble()
        is String -> v.toDoubleOrNull()
        else -> null
    }

    /**
     * label is the display text and service is the MQTT service path. Several commands share a
     * service and differ only in the params built by buildParams.
     */
    enum class Command(val label: String, val service: String) {
        WAKEUP("Réveil", "/VehCharge/state"),
        DOORS_LOCK("Verrouiller", "/Doors"),
        DOORS_UNLOCK("Déverrouiller", "/Doors"),
        HORN("Klaxon", "/Horn"),
        LIGHTS("Appels de phares", "/Lights"),
        CHARGE_START("Démarrer la charge", "/VehCharge"),
        CHARGE_STOP("Arrêter la charge", "/VehCharge"),
        PRECOND_START("Préconditionnement", "/ThermalPrecond"),
        PRECOND_STOP("Arrêter préconditionnement", "/ThermalPrecond"),
        CHARGE_SCHEDULE("Programmer la charge", "/VehCharge")
    }

    /**
     * These defaults are used both by emptyProgram and by the default charge-time arguments of
     * buildParams and send.
     */
    companion object {
        private const val EMPTY_HOUR = 34
        private const val EMPTY_MINUTE = 7
    }
}
