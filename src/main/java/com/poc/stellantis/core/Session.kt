/*
 * Persists the chosen brand and country, the main OAuth token set, the customer id, a pending
 * OAuth state value and a separate token set for the MQTT/WebSocket channel, all in one private
 * SharedPreferences file. Each property reads straight from preferences, and each setter writes
 * asynchronously with apply(), so values survive restarts and every Session instance sees the same
 * data. Expiry times are stored as absolute wall-clock milliseconds computed when the tokens are
 * saved, and a read of 0 means no value is stored. clearTokens() ends the main login, while
 * clearMqtt() removes only the MQTT set.
 */
package com.poc.stellantis.core

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

/** Marque / pays / jetons / customer_id persistés (SharedPreferences). */
class Session(ctx: Context) {
    /**
     * The application context is used so the session holds no reference to the caller's Activity.
     */
    private val prefs = ctx.applicationContext.getSharedPreferences("stellantis_poc", Context.MODE_PRIVATE)

    var brandName: String?
        get() = prefs.getString(K_BRAND, null)
        set(v) = prefs.edit().putString(K_BRAND, v).apply()

    var countryCode: String?
        get() = prefs.getString(K_COUNTRY, null)
        set(v) = prefs.edit().putString(K_COUNTRY, v).apply()

    var accessToken: String?
        get() = prefs.getString(K_ACCESS, null)
        set(v) = prefs.edit().putString(K_ACCESS, v).apply()

    var refreshToken: String?
        get() = prefs.getString(K_REFRESH, null)
        set(v) = prefs.edit().putString(K_REFRESH, v).apply()

    var expiresAtMillis: Long
        get() = prefs.getLong(K_EXPIRES, 0)
        set(v) = prefs.edit().putLong(K_EXPIRES, v).apply()

    var customerId: String?
        get() = prefs.getString(K_CUSTOMER, null)
        set(v) = prefs.edit().putString(K_CUSTOMER, v).apply()

    var oauthState: String?
        get() = prefs.getString(K_OAUTH_STATE, null)
        set(v) = prefs.edit().putString(K_OAUTH_STATE, v).apply()

    fun clearOauthState() = prefs.edit().remove(K_OAUTH_STATE).apply()

    /**
     * Both tokens must be non-empty. Expiry is not checked, so an expired pair still counts as
     * authenticated.
     */
    val isAuthenticated: Boolean get() = accessToken.isNullOrEmpty().not() && refreshToken.isNullOrEmpty().not()

    /**
     * All three values go through one editor, so a reader never sees a new access token paired
     * with an old expiry. For example, expiresInSeconds 3600 stores now + 3,600,000 ms.
     */
    fun saveTokens(access: String, refresh: String, expiresInSeconds: Long) {
        prefs.edit()
            .putString(K_ACCESS, access)
            .putString(K_REFRESH, refresh)
            .putLong(K_EXPIRES, System.currentTimeMillis() + expiresInSeconds * 1000)
            .apply()
    }

    /**
     * Also drops the customer id and OAuth state, but keeps the brand, country and MQTT tokens.
     */
    fun clearTokens() {
        prefs.edit()
            .remove(K_ACCESS).remove(K_REFRESH).remove(K_EXPIRES).remove(K_CUSTOMER).remove(K_OAUTH_STATE)
            .apply()
    }

    // --- Jeu MQTT/WebSocket : access + refresh, le refresh étant conservé ~3 j. ---
    var mqttAccessToken: String?
        get() = prefs.getString(K_MQTT_ACCESS, null)
        set(v) = prefs.edit().putString(K_MQTT_ACCESS, v).apply()

    var mqttRefreshToken: String?
        get() = prefs.getString(K_MQTT_REFRESH, null)
        set(v) = prefs.edit().putString(K_MQTT_REFRESH, v).apply()

    var mqttExpiresAtMillis: Long
        get() = prefs.getLong(K_MQTT_EXPIRES, 0)
        set(v) = prefs.edit().putLong(K_MQTT_EXPIRES, v).apply()

    var mqttRefreshExpiresAtMillis: Long
        get() = prefs.getLong(K_MQTT_REFRESH_EXPIRES, 0)
        set(v) = prefs.edit().putLong(K_MQTT_REFRESH_EXPIRES, v).apply()

    /** Commandes à distance dispo = jeton WebSocket présent + custId. */
    val remoteCommandsConfigured: Boolean
        get() = !mqttAccessToken.isNullOrEmpty() && !customerId.isNullOrEmpty()

    /** Enregistre l'access MQTT ; le refresh, s'il est fourni, est conservé ~3 j. */
    fun saveMqttTokens(access: String, refresh: String?, expiresInSeconds: Long) {
        // If refresh is null, the stored MQTT refresh token and its deadline stay unchanged; only
        // the access token and its expiry move.
        val edit = prefs.edit()
            .putString(K_MQTT_ACCESS, access)
            .putLong(K_MQTT_EXPIRES, System.currentTimeMillis() + expiresInSeconds * 1000)
        if (refresh != null) {
            edit.putString(K_MQTT_REFRESH, refresh)
            // L'échéance du refresh est recalculée à chaque enregistrement.
            edit.putLong(K_MQTT_REFRESH_EXPIRES, System.currentTimeMillis() + MQTT_REFRESH_TTL_MS)
        }
        edit.apply()
    }

    fun clearMqtt() {
        prefs.edit().remove(K_MQTT_ACCESS).remove(K_MQTT_REFRESH).remove(K_MQTT_EXPIRES)
            .remove(K_MQTT_REFRESH_EXPIRES).apply()
    }

    companion object {
        private const val K_BRAND = "brand"
        private const val K_COUNTRY = "country"
        private const val K_ACCESS = "access_token"
        private const val K_REFRESH = "refresh_token"
        private const val K_EXPIRES = "expires_at"
        private const val K_CUSTOMER = "customer_id"
        private const val K_OAUTH_STATE = "oauth_state"
        private const val K_MQTT_ACCESS = "mqtt_access_token"
        private const val K_MQTT_REFRESH = "mqtt_refresh_token"
        private const val K_MQTT_EXPIRES = "mqtt_expires_at"
        private const val K_MQTT_REFRESH_EXPIRES = "mqtt_refresh_expires_at"
        /**
         * 3 × 24 × 3600 × 1000 = 259,200,000 ms, applied from the time each refresh token is
         * saved.
         */
        const val MQTT_REFRESH_TTL_MS = 3L * 24 * 3600 * 1000

        /** Base64(client_id:client_secret) → "Authorization: Basic". */
        fun basicToken(clientId: String, clientSecret: String): String =
            Base64.encodeToString("$clientId:$clientSecret".toByteArray(), Base64.NO_WRAP)

        /** Code pays en minuscules. */
        fun culture(countryCode: String): String = countryCode.lowercase()
    }
}
