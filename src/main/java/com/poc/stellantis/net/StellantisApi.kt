package com.poc.stellantis.net

import android.content.Context

import com.poc.stellantis.core.BrandCatalog
import com.poc.stellantis.core.BrandConfig
import com.poc.stellantis.core.CountryConfig
import com.poc.stellantis.core.Session
import com.poc.stellantis.core.VehicleNaming

import java.net.URLEncoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import org.json.JSONArray
import org.json.JSONObject

/**
 * Couche API Stellantis : OAuth2, customerId, tokens MQTT,
 * véhicules et status.
 *
 * Les appels réseau s'exécutent sur Dispatchers.IO.
 */
class StellantisApi(ctx: Context) {

    /**
     * Holding the application context keeps this object from retaining an Activity.
     */
    private val appCtx = ctx.applicationContext
    private val session = Session(appCtx)

    private fun brand(): BrandConfig {
        // Throws when no brand is selected, or when the catalog does not know the name.
        val brandName = session.brandName ?: throw IllegalStateException("Marque non selectionnee")
        return BrandCatalog.brand(appCtx, brandName)
            ?: throw IllegalStateException("Marque inconnue : $brandName")
    }

    private fun country(): CountryConfig {
        val countryCode = session.countryCode ?: throw IllegalStateException("Pays non selectionne")
        return brand().countries[countryCode]
            ?: throw IllegalStateException("Pays inconnu : $countryCode")
    }

    /** URL d'autorisation OAuth2 : client_id et locale du pays,
     *  redirect_uri du schéma de la marque. */
    fun authorizeUrl(): String {
        val b = brand()
        val c = country()
        val redirect = redirectUri()
        val state = newState()
        // Stored before the URL is returned, so pendingState() can be compared with the state in
        // the redirect.
        session.oauthState = state  // mémorisé pour la validation CSRF au retour
        return "${b.oauthUrl}/am/oauth2/authorize?client_id=${c.clientId}" +
            "&response_type=code&redirect_uri=$redirect" +
            "&scope=openid%20profile%20email&state=$state&locale=${c.locale}"
    }

    /** Paramètre `state` anti-CSRF OAuth : 16 octets aléatoires en
     *  hexadécimal via SecureRandom. */
    private fun newState(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        // "%02x" prints each byte as two unsigned hex digits, including negative bytes. 16 bytes
        // therefore always give 32 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** Valeur de `state` en attente de validation (null si aucun login en cours). */
    fun pendingState(): String? = session.oauthState

    fun clearPendingState() = session.clearOauthState()

    /** `{schéma de la marque}://oauth2redirect/{culture du pays}`. */
    fun redirectUri(): String {
        val b = brand()
        // Only the country code is needed here. Unlike country(), this does not require the
        // country to exist in the brand's catalog.
        val countryCode = session.countryCode ?: throw IllegalStateException("Pays non selectionne")
        return "${b.scheme}://oauth2redirect/${Session.culture(countryCode)}"
    }

    private fun oauthTokenHeaders(): Map<String, String> {
        val c = country()
        return mapOf(
            "Content-Type" to "application/x-www-form-urlencoded",
            "Authorization" to "Basic ${Session.basicToken(c.clientId, c.clientSecret)}",
        )
    }

    private fun carApiHeaders(): Map<String, String> = mapOf(
        "Authorization" to "Bearer ${session.accessToken}",
        "x-introspect-realm" to brand().realm,
    )

    private fun cvsHeaders(): Map<String, String> = mapOf(
        "Authorization" to "Bearer ${session.accessToken}",
        "User-Agent" to "okhttp/4.8.0",
        "Accept" to "application/hal+json",
        "x-introspect-realm" to brand().realm,
    )

    private fun clientIdQuery(): String {
        val c = country()
        return "client_id=${c.clientId}&locale=${c.locale}"
    }

    // --- OAuth2 ---

    suspend fun exchangeCode(code: String): Unit = withContext(Dispatchers.IO) {
        val url = "${brand().oauthUrl}/am/oauth2/access_token" +
            "?redirect_uri=${redirectUri()}&grant_type=authorization_code&code=$code"
        val resp = Http.request(url, "POST", oauthTokenHeaders())
        // handle() returns null only for a 404 with code 40400. That case is turned into an error
        // here because tokens are required.
        val body = handle(resp) ?: throw Http.ApiException(resp.code, "Reponse vide")
        val o = JSONObject(body)
        // getString and getLong throw JSONException if a field is missing. In that case the
        // session is left unchanged.
        session.saveTokens(o.getString("access_token"), o.getString("refresh_token"), o.getLong("expires_in"))
    }

    suspend fun refreshTokens(): Unit = withContext(Dispatchers.IO) {
        val url = "${brand().oauthUrl}/am/oauth2/access_token" +
            "?grant_type=refresh_token&refresh_token=${session.refreshToken}"
        val resp = Http.request(url, "POST", oauthTokenHeaders())
        val body = handle(resp) ?: throw Http.ApiException(resp.code, "Reponse vide")
        val o = JSONObject(body)
        session.saveTokens(o.getString("access_token"), o.getString("refresh_token"), o.getLong("expires_in"))
    }

    /**
     * Révocation OAuth2 : POST x-www-form-urlencoded `token=<refresh_token>`
     * sur `{oauth_url}/am/oauth2/token/revoke?realm=<realm>` avec l'en-tête Basic.
     * HTTP 2xx = révoqué, HTTP 400 = accepté aussi.
     */
    suspend fun revokeTokens(): Unit = withContext(Dispatchers.IO) {
        val b = brand()
        // The refresh token is preferred. With no token at all, nothing is sent and the call
        // returns normally, so logout reports true.
        val token = session.refreshToken ?: session.accessToken ?: return@withContext
        val url = "${b.oauthUrl}/am/oauth2/token/revoke?realm=${b.realm}"
        val resp = Http.request(url, "POST", oauthTokenHeaders(), jsonBody = "token=$token")
        // A 400 counts as accepted, so only other non-2xx codes throw.
        if (resp.code !in 200..299 && resp.code != 400) {
            throw Http.ApiException(resp.code, "Révocation refusée (HTTP ${resp.code})")
        }
    }

    /** Déconnexion : révoque le token (best-effort, timeout 5 s), purge les tokens
     *  MQTT + la session, et réinitialise le limiteur de requêtes.
     *  L'échec de révocation n'empêche pas de purger la session.
     *  @return `true` si la révocation réseau a réussi. */
    suspend fun logout(): Boolean {
        // Revocation must run before clearTokens, because revokeTokens reads the refresh or access
        // token from the session. A timeout or any failure yields false, and the session is still
        // purged.
        val revokedOk = try {
            withTimeout(REVOKE_TIMEOUT_MS) { revokeTokens() }
            true
        } catch (e: Exception) {
            false
        }
        session.clearMqtt()
        session.clearTokens()
        // The request limiter is reset so that a new login starts without leftover throttling.
        Http.clearThrottle()
        return revokedOk
    }

    /** Rafraîchit le token s'il expire dans moins de 5 minutes. */
    suspend fun ensureValidToken() {
        if (!session.isAuthenticated) throw Http.AuthFailedException("Session absente")
        // Refreshes from five minutes before expiry. For example, a token expiring at T is
        // refreshed on any call after T - 300000 ms.
        if (System.currentTimeMillis() > session.expiresAtMillis - REFRESH_MARGIN_MS) refreshTokens()
    }

    // --- Profil : customerId ---

    /** Interroge `/mauv/car-associations`, stocke le customerId de la session et le retourne. */
    suspend fun fetchCustomerId(): String? = withContext(Dispatchers.IO) {
        ensureValidToken()
        val url = "$USER_INFO_URL?${clientIdQuery()}"
        // The transaction id header is added on top of the shared CVS headers for this call only.
        val resp = Http.request(url, "GET", cvsHeaders() + ("x-transaction-id" to "1234"))
        // A 404 with code 40400 gives null without touching the stored customerId.
        val body = handle(resp) ?: return@withContext null
        val arr = JSONArray(body)
        // An empty association list returns null and leaves session.customerId as it was.
        if (arr.length() == 0) return@withContext null
        // An empty or missing customer field is stored as null, replacing any previous customerId.
        val customer = arr.getJSONObject(0).optString("customer", "").ifEmpty { null }
        session.customerId = customer
        customer
    }

    // --- SMS / TOTP ---

    suspend fun requestSmsCode(): Unit = withContext(Dispatchers.IO) {
        ensureValidToken()
        val url = "$API_BASE/applications/cvs/v4/mobile/smsCode?${clientIdQuery()}"
        handle(Http.request(url, "POST", cvsHeaders()))
    }

    /** Échange le code OTP contre les tokens MQTT et les persiste. */
    suspend fun getMqttTokenWithOtp(otpCode: String): Unit = withContext(Dispatchers.IO) {
        ensureValidToken()
        val url = "$API_BASE/connectedcar/v4/virtualkey/remoteaccess/token?${clientIdQuery()}"
        val body = JSONObject()
            .put("grant_type", "password")
            .put("password", otpCode)
            .toString()
        val resp = Http.request(url, "POST", cvsHeaders(), jsonBody = body)
        // Code 0 marks this as having no usable HTTP status. The only null from handle() is the
        // 404/40400 case.
        val o = JSONObject(handle(resp) ?: throw Http.ApiException(0, "Réponse vide"))
        session.saveMqttTokens(
            o.getString("access_token"),
            o.optString("refresh_token").ifEmpty { null },
            o.getLong("expires_in"),
        )
    }

    /**
     * Rafraîchit le token MQTT (refresh_token) et persiste le nouvel access_token.
     * Lève [Http.ApiException] si aucun access_token n'est retourné.
     */
    suspend fun refreshMqttToken(): Unit = withContext(Dispatchers.IO) {
        ensureValidToken()
        val url = "$API_BASE/connectedcar/v4/virtualkey/remoteaccess/token?${clientIdQuery()}"
        val body = JSONObject()
            .put("grant_type", "refresh_token")
            .put("refresh_token", session.mqttRefreshToken)
            .toString()
        val resp = Http.request(url, "POST", cvsHeaders(), jsonBody = body)
        val o = JSONObject(handle(resp) ?: throw Http.ApiException(0, "Réponse vide"))
        // Checked explicitly so that a missing token raises ApiException instead of a
        // JSONException from getString.
        if (!o.has("access_token")) throw Http.ApiException(0, "Aucun access_token dans la réponse")
        session.saveMqttTokens(
            o.getString("access_token"),
            o.optString("refresh_token").ifEmpty { null },
            o.getLong("expires_in"),
        )
    }

    /** Token MQTT à renouveler dans les 3 prochaines minutes. */
    fun mqttTokenNeedsRefresh(): Boolean = System.currentTimeMillis() > session.mqttExpiresAtMillis - 180000L

    /** Refresh token MQTT expiré ou absent. */
    fun mqttRefreshTokenExpired(): Boolean =
        session.mqttRefreshExpiresAtMillis == 0L || System.currentTimeMillis() > session.mqttRefreshExpiresAtMillis

    // --- Véhicules & Status ---

    /**
     * Liste les véhicules (`/user/vehicles`, embedded.vehicles[]) : id, vin, motorization,
     * image + marque/modèle extraits de la fiche (cf. [VehicleNaming]).
     * Liste vide si l'API ne retourne aucun véhicule exploitable.
     */
    suspend fun getVehicles(): List<Vehicle> = withContext(Dispatchers.IO) {
        ensureValidToken()
        val url = "$CAR_API_BASE/vehicles?${clientIdQuery()}"
        val resp = Http.request(url, "GET", carApiHeaders())
        val body = handle(resp) ?: return@withContext emptyList()
        // A missing _embedded or vehicles array gives an empty list, not an exception.
        val embedded = JSONObject(body).optJSONObject("_embedded") ?: return@withContext emptyList()
        val vehicles = embedded.optJSONArray("vehicles") ?: return@withContext emptyList()
        (0 until vehicles.length()).map { i ->
            val v = vehicles.getJSONObject(i)
            val pictures = v.optJSONArray("pictures")
            val vin = v.optString("vin")
            Vehicle(
                id = v.optString("id"),
                vin = vin,
                motorization = v.optString("motorization"),
                pictureUrl = if (pictures != null && pictures.length() > 0) pictures.optString(0) else null,
                brand = v.optString("brand").ifEmpty { null },
                model = VehicleNaming.extractModel(v, vin),
            )
        }
    }

    /** GET brut du dernier status ; null si la réponse est absente ou vide. */
    suspend fun getStatus(vehicleId: String): JSONObject? = withContext(Dispatchers.IO) {
        ensureValidToken()
        val url = "$CAR_API_BASE/vehicles/$vehicleId/status?${clientIdQuery()}"
        val resp = Http.request(url, "GET", carApiHeaders())
        val body = handle(resp) ?: return@withContext null
        // A blank 2xx body gives null instead of a JSONException from parsing an empty string.
        if (body.isBlank()) null else JSONObject(body)
    }

    /**
     * Entretien du véhicule (`GET /vehicles/{vehicleId}/maintenance`) :
     * `_embedded.maintenance.{daysBeforeMaintenance, mileageBeforeMaintenance}`.
     * null si aucune donnée exploitable.
     */
    suspend fun getMaintenance(vehicleId: String): Maintenance? = withContext(Dispatchers.IO) {
        ensureValidToken()
        val url = "$CAR_API_BASE/vehicles/$vehicleId/maintenance?${clientIdQuery()}"
        val resp = Http.request(url, "GET", carApiHeaders())
        val body = handle(resp) ?: return@withContext null
        if (body.isBlank()) return@withContext null
        val obj = JSONObject(body)
        // If _embedded.maintenance is absent, the fields are read from the top-level object.
        val m = obj.optJSONObject("_embedded")?.optJSONObject("maintenance") ?: obj
        val maintenance = Maintenance(
            daysBefore = if (m.has("daysBeforeMaintenance")) m.optInt("daysBeforeMaintenance") else null,
            mileageBefore = m.optDouble("mileageBeforeMaintenance").takeIf {
                m.has("mileageBeforeMaintenance") && !it.isNaN()
            },
        )
        // When neither field is present, the result is null rather than an empty Maintenance.
        if (maintenance.isEmpty) null else maintenance
    }

    /**
     * Trajets depuis la veille :
     * `GET /vehicles/{vehicleId}/trips` avec `timestamps={hier en ISO 8601}/&distance=0.1-`.
     * null si la réponse est absente ou vide.
     */
    suspend fun getRecentTrips(vehicleId: String): JSONObject? = withContext(Dispatchers.IO) {
        ensureValidToken()
        // Encodé : le '+' brut d'un décalage positif serait lu comme une espace.
        val since = URLEncoder.encode(iso8601MinusOneDay(), "UTF-8")
        val url = "$CAR_API_BASE/vehicles/$vehicleId/trips?${clientIdQuery()}" +
            "&timestamps=$since/&distance=0.1-"
        val resp = Http.request(url, "GET", carApiHeaders())
        val body = handle(resp) ?: return@withContext null
        if (body.isBlank()) null else JSONObject(body)
    }

    /**
     * Horodatage ISO 8601 d'il y a un jour.
     * Le décalage Java (`Z`, ex. +0200) est converti en `+02:00`.
     */
    private fun iso8601MinusOneDay(): String {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, -1)
        val raw = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
            .format(cal.time)
        // Splits the last two characters of the offset off and inserts a colon, so a raw value
        // ending in +0200 ends in +02:00 instead.
        return raw.substring(0, raw.length - 2) + ":" + raw.substring(raw.length - 2)
    }

    // --- gestion d'erreurs HTTP ---

    private fun handle(resp: Http.Response): String? {
        if (resp.code in 200..299) return resp.body
        var error: String? = null
        var code: String? = null
        var message: String
        when {
            resp.body.isBlank() -> message = "HTTP ${resp.code}"
            else -> {
                // A body that is not JSON falls back to the status plus the first 300 characters.
                val obj = try { JSONObject(resp.body) } catch (e: Exception) { null }
                if (obj == null) {
                    message = "HTTP ${resp.code} : ${resp.body.take(300)}"
                } else {
                    // The raw error field is kept apart from the message so that invalid_grant can
                    // be matched below.
                    error = if (obj.has("error")) obj.optString("error") else null
                    // motifs d'erreur renvoyés par les APIs Stellantis
                    try {
                        code = if (obj.has("code")) obj.optString("code") else null
                        message = when {
                            obj.has("httpMessage") && obj.has("moreInformation") ->
                                "${obj.optString("httpMessage")} - ${obj.optString("moreInformation")}"
                            obj.has("error") && obj.has("error_description") ->
                                "${obj.optString("error")} - ${obj.optString("error_description")}"
                            obj.has("message") && obj.has("code") ->
                                "${obj.optString("message")} - ${obj.optString("code")}"
                            else -> "HTTP ${resp.code} : ${resp.body.take(300)}"
                        }
                    } catch (e: Exception) {
                        message = "HTTP ${resp.code} : ${resp.body.take(300)}"
                    }
                }
            }
        }
        when {
            // The order of these branches matters. A 404 carrying code 40400 is the only non-2xx
            // case that returns null, which callers read as "no data". Every other status throws.
            resp.code == 404 && code == "40400" -> return null
            // Only a 400 with error invalid_grant becomes an AuthFailedException. A 401 is
            // reported as a CommunicationException, not as an auth failure.
            resp.code == 400 && error == "invalid_grant" -> throw Http.AuthFailedException(message)
            resp.code == 500 && code == "50000" -> throw Http.CommunicationException(message)
            resp.code == 401 -> throw Http.CommunicationException(message)
            resp.code in 500..599 -> throw Http.CommunicationException(message)
            else -> throw Http.ApiException(resp.code, message)
        }
    }

    /**
     * Véhicule Stellantis (`GET /user/vehicles`). [model] et [brand] viennent de la
     * fiche véhicule ; [VehicleNaming] choisit la valeur propre à afficher.
     */
    data class Vehicle(
        val id: String,
        val vin: String,
        val motorization: String,
        val pictureUrl: String?,
        val brand: String?,
        val model: String?,
    )

    /** Entretien (`/vehicles/{id}/maintenance`). Seuls les champs
     *  présents dans la réponse sont renseignés. */
    data class Maintenance(
        val daysBefore: Int?,
        val mileageBefore: Double?,
    ) {
        val isEmpty: Boolean get() = daysBefore == null && mileageBefore == null
    }

    companion object {
        /** Adresse de l'API ; la propriété système `stellantis.api.base` la remplace. */
        val API_BASE: String = System.getProperty("stellantis.api.base") ?: "https://api.groupe-psa.com"
        val USER_INFO_URL = "$API_BASE/applications/cvs/v4/mauv/car-associations"
        val CAR_API_BASE = "$API_BASE/connectedcar/v4/user"
        /** Marge de renouvellement proactif des tokens OAuth. */
        const val REFRESH_MARGIN_MS = 5 * 60 * 1000L
        /** Timeout de la révocation best-effort au logout. */
        private const val REVOKE_TIMEOUT_MS = 5000L
    }
}
