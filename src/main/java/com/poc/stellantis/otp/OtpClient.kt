/*
 * Holds one remote-command OTP generator's state and turns it into codes. The state is an
 * activation id, a derived key and a counter. The key is filled either by activate, from the
 * activation reply, or by loadJson, from what toJson wrote. Each code uses up one counter value,
 * so the state must be stored again after every call.
 */
package com.poc.stellantis.otp

import com.poc.stellantis.net.Http
import com.poc.stellantis.net.StellantisApi
import java.net.URLEncoder
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Générateur OTP des commandes à distance.
 *
 * [activate] appaire le générateur auprès du service d'activation (code SMS + code PIN) ; la clé
 * retenue est dérivée du secret reçu et du code PIN, qui n'est pas conservé. [generateOtpCode]
 * produit un code à 6 chiffres à compteur (à la manière de la RFC 4226, en HMAC-SHA256) et avance
 * le compteur : l'appelant sauvegarde l'état juste après (cf. [OtpStore]).
 */
class OtpClient(private var activationId: String = "") {
    private var key = ByteArray(0)
    private var counter = 0L

    /** Appel réseau bloquant : à lancer hors du thread principal. */
    fun activate(sms: String, pin: String) {
        // Each field is URL-encoded, so an & or = inside the SMS code or PIN cannot split the
        // form.
        val body = "id=${enc(activationId)}&sms=${enc(sms)}&pin=${enc(pin)}"
        val resp = Http.request(
            "${StellantisApi.API_BASE}/otp/v1/activate", "POST",
            mapOf("Content-Type" to "application/x-www-form-urlencoded"), jsonBody = body,
        )
        if (resp.code !in 200..299) throw OtpException("HTTP ${resp.code}")
        // Réponse « OK&&outil&&secret&&compteur », ou « NOK&&CODE_ERREUR ».
        val t = Tokenizer(resp.body.trim())
        if (t.nextToken() != "OK") throw OtpException(t.nextToken().ifEmpty { "réponse d'activation illisible" })
        t.nextToken() // identifiant de l'outil : non utilisé pour générer les codes
        val secret = unhex(t.nextToken())
        counter = t.nextHexLong()
        // HMAC-SHA256 of the PIN bytes keyed by the secret, so the stored key is always 32 bytes.
        key = hmac(secret, pin.toByteArray(Charsets.UTF_8))
    }

    /** Code à usage unique ; chaque appel avance le compteur. */
    fun generateOtpCode(): String {
        if (key.isEmpty()) throw OtpException("générateur non activé")
        // ByteBuffer writes the counter big-endian: counter 5 is hashed as seven zero bytes
        // followed by 05.
        val mac = hmac(key, ByteBuffer.allocate(8).putLong(counter).array())
        counter++
        val o = mac[mac.size - 1].toInt() and 0x0f
        // The low four bits of the last byte pick an offset from 0 to 15, and with a 32-byte MAC
        // the four bytes read from there always exist. Masking the first with 0x7f keeps the
        // number non-negative.
        val bin = ((mac[o].toInt() and 0x7f) shl 24) or ((mac[o + 1].toInt() and 0xff) shl 16) or
            ((mac[o + 2].toInt() and 0xff) shl 8) or (mac[o + 3].toInt() and 0xff)
        // Keeps the last six decimal digits, zero-padded: 1234567 gives "234567" and 42 gives
        // "000042".
        return "%06d".format(bin % 1_000_000)
    }

    /**
     * Writes two lowercase hex digits per byte, the form unhex reads back. An unactivated
     * generator writes an empty key.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("activationId", activationId)
        .put("key", key.joinToString("") { "%02x".format(it) })
        .put("counter", counter)

    /**
     * org.json getters throw JSONException on a missing field, and the fields set before it stay
     * overwritten.
     */
    fun loadJson(json: JSONObject) {
        activationId = json.getString("activationId")
        key = unhex(json.getString("key"))
        counter = json.getLong("counter")
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun hmac(k: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(k, "HmacSHA256")) }.doFinal(data)

    /**
     * Reads two hex digits per byte, so "ff" becomes -1 as a signed byte. An odd trailing digit is
     * dropped.
     */
    private fun unhex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
