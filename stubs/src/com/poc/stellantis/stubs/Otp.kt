// Remplace le service d'activation OTP, l'envoi du code SMS (affiché sur la sortie standard) et la délivrance des jetons MQTT.
package com.poc.stellantis.stubs

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

private const val MAX_TOOLS = 3
private const val MAX_WRONG_PINS = 3
private const val OTP_WINDOW = 10

fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray =
    Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

/** Code à 6 chiffres, à la manière de la RFC 4226 mais en HMAC-SHA256. */
fun otpCode(key: ByteArray, counter: Long): String {
    val mac = hmacSha256(key, ByteBuffer.allocate(8).putLong(counter).array())
    val o = mac[31].toInt() and 0x0f
    val bin = ((mac[o].toInt() and 0x7f) shl 24) or ((mac[o + 1].toInt() and 0xff) shl 16) or
        ((mac[o + 2].toInt() and 0xff) shl 8) or (mac[o + 3].toInt() and 0xff)
    return "%06d".format(bin % 1_000_000)
}

/** Vérifie [code] sur les générateurs du compte ; un code accepté fait avancer le compteur (jamais deux fois le même). */
fun checkOtp(account: Account, code: String): Boolean {
    for (g in account.generators) {
        for (c in g.counter until g.counter + OTP_WINDOW) {
            if (otpCode(g.key, c) == code) {
                g.counter = c + 1
                return true
            }
        }
    }
    return false
}

/** Nouveau code SMS : « envoyé » sur la sortie standard, qui tient lieu de téléphone. */
fun smsCode(account: Account): Resp {
    val code = "%06d".format(random.nextInt(1_000_000))
    account.smsCode = code
    account.wrongPins = 0
    println("SMS ${account.email} : $code")
    return json(200, obj())
}

/**
 * Activation d'un générateur : `id` = 16 premiers caractères d'un jeton OAuth valide du compte,
 * `sms` = code SMS en attente, `pin` = code PIN du compte. Réponse texte délimitée par `&&`.
 */
fun otpActivate(r: Req): Resp {
    val id = r.form["id"].orEmpty()
    val account = if (id.length < 16) null else
        State.access.values.firstOrNull { it.access.startsWith(id) && it.expiresAt > now() }?.account
    val answer = when {
        account == null -> "NOK&&ACCESS"
        account.wrongPins >= MAX_WRONG_PINS -> "NOK&&BLOCKED"
        account.smsCode == null || account.smsCode != r.form["sms"] -> "NOK&&ACCESS"
        account.pin != r.form["pin"] ->
            if (++account.wrongPins >= MAX_WRONG_PINS) "NOK&&BLOCKED" else "NOK&&ACCESS"
        account.generators.size >= MAX_TOOLS -> "NOK&&MAXNBTOOLS"
        else -> {
            account.smsCode = null
            val secret = randomBytes(32)
            val counter = random.nextInt(0x10000).toLong()
            val tool = Generator(account.nextToolId++, hmacSha256(secret, account.pin.toByteArray(Charsets.UTF_8)), counter)
            account.generators += tool
            "OK&&${tool.toolId.toString(16)}&&${hex(secret)}&&${counter.toString(16)}"
        }
    }
    return text(200, answer)
}

/** Jetons MQTT : grant `password` (code OTP) ou `refresh_token` (le jeton de renouvellement est conservé). */
fun mqttToken(account: Account, body: JSONObject): Resp {
    fun invalid(msg: String) = json(400, obj("error" to "invalid_grant", "error_description" to msg))
    return when (body.optString("grant_type")) {
        "password" -> {
            if (!checkOtp(account, body.optString("password"))) return invalid("Code OTP invalide ou déjà utilisé")
            val refresh = randomHex(32)
            State.mqttRefresh[refresh] = account
            json(200, obj("access_token" to State.newMqttAccess(account), "refresh_token" to refresh,
                "expires_in" to MQTT_TTL / 1000))
        }
        "refresh_token" -> {
            if (State.mqttRefresh[body.optString("refresh_token")] !== account) {
                return invalid("Jeton de renouvellement MQTT invalide")
            }
            json(200, obj("access_token" to State.newMqttAccess(account), "expires_in" to MQTT_TTL / 1000))
        }
        else -> json(400, obj("error" to "unsupported_grant_type", "error_description" to "grant_type attendu : password ou refresh_token"))
    }
}
