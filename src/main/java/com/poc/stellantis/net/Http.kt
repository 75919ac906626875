package com.poc.stellantis.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/**
 * Couche HTTP commune (GET / PUT / POST / PATCH) via HttpURLConnection.
 *
 * Elle gere un verrou de quota cote client :
 *
 *  - HTTP 429 : on bloque les appels pendant la duree indiquee par Retry-After ou
 *    X-RateLimit-Reset (sinon DEFAULT_RETRY_AFTER_S), puis on leve un RateLimitException.
 *  - X-RateLimit-Remaining-1 ou X-RateLimit-Remaining-2 a 0 : on bloque preventivement
 *    les appels pendant PREEMPTIVE_PAUSE_MS.
 *
 * Tant que le verrou est actif, aucun appel reseau n'est emis.
 */
object Http {

    class RateLimitException(val retryAfterSeconds: Long, message: String) : Exception(message)
    class AuthFailedException(message: String) : Exception(message)
    class CommunicationException(message: String) : Exception(message)

    class ApiException(val statusCode: Int, message: String) : Exception(message)

    data class Response(val code: Int, val body: String)

    /**
     * Volatile so every thread sees the latest deadline.
     */
    @Volatile
    private var blockedUntilMillis = 0L

    /** Secondes restantes avant de pouvoir retenter un appel reseau (0 si libre). */
    val throttledForSeconds: Long
        get() = ((blockedUntilMillis - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(0L)

    /** Delai de secours (en secondes) sur un 429 sans en-tete Retry-After ni X-RateLimit-Reset. */
    private const val DEFAULT_RETRY_AFTER_S = 60L

    // Pause preventive quand un en-tete X-RateLimit-Remaining-1/2 tombe a 0.
    private const val PREEMPTIVE_PAUSE_MS = 60_000L

    /** Leve le verrou de quota cote client. */
    fun clearThrottle() {
        blockedUntilMillis = 0L
    }

    /**
     * Effectue une requete HTTP.
     * @param method GET, PUT, POST...
     * @param jsonBody corps JSON eventuel (pour PUT/POST/PATCH). null pour un GET.
     * @throws RateLimitException si le quota est depasse (429) ou si le verrou est encore actif
     * @throws CommunicationException si une erreur reseau survient
     */
    fun request(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        jsonBody: String? = null,
        timeoutMs: Int = 60000
    ): Response {
        // Tant que le verrou est actif, on n'emet aucun appel.
        val waiting = throttledForSeconds
        // The wait is rounded up to whole seconds, so 1 ms left reports 1 and 1500 ms reports 2.
        if (waiting > 0) throw RateLimitException(waiting, "Quota d'appels atteint")
        var conn: HttpURLConnection? = null
        try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.instanceFollowRedirects = true

            for ((k, v) in headers) conn.setRequestProperty(k, v)

            if (method == "PUT" || method == "POST" || method == "PATCH") {
                conn.doOutput = true
                val bytes = jsonBody?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
                if (jsonBody != null && headers.keys.none { it.equals("Content-Type", ignoreCase = true) }) {
                    conn.setRequestProperty("Content-Type", "application/json")
                }
                // Without a jsonBody the request still sends an empty, zero-length body.
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            }

            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // errorStream can be null, and then the body is empty.
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

            if (code == 429) {
                // Retry-After en priorite, puis X-RateLimit-Reset, sinon le delai par defaut.
                val retryAfter = conn.getHeaderField("Retry-After")?.trim()?.toLongOrNull()
                    ?: conn.getHeaderField("X-RateLimit-Reset")?.trim()?.toLongOrNull()
                    ?: DEFAULT_RETRY_AFTER_S
                // Clamped to at least 1 s so a Retry-After of 0 or a negative value still blocks
                // and the exception never reports 0 seconds.
                val wait = retryAfter.coerceAtLeast(1L)
                // Each 429 overwrites the deadline, so a later, shorter Retry-After can shorten an
                // earlier block.
                blockedUntilMillis = System.currentTimeMillis() + wait * 1000L
                throw RateLimitException(wait, "Quota d'appels atteint")
            }
            // Un compteur de quota restant a 0 declenche une pause preventive.
            val remaining1 = conn.getHeaderField("X-RateLimit-Remaining-1")?.trim()?.toIntOrNull()
            val remaining2 = conn.getHeaderField("X-RateLimit-Remaining-2")?.trim()?.toIntOrNull()
            // The pause starts after this response, which is still returned to the caller. A
            // missing or non-numeric counter never triggers it.
            if (remaining1 == 0 || remaining2 == 0) {
                blockedUntilMillis = System.currentTimeMillis() + PREEMPTIVE_PAUSE_MS
            }
            // Non-2xx codes other than 429 come back as a Response and are not thrown.
            return Response(code, body)
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is an IOException, so this catch must come before the general
            // one.
            throw CommunicationException("Request timeout")
        } catch (e: IOException) {
            throw CommunicationException(e.message ?: "IO error")
        } finally {
            conn?.disconnect()
        }
    }
}
