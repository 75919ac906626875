/*
 * Checks the quota lock kept by Http against a local HttpServer that answers each path with the
 * fixed status and rate-limit headers in routes and counts every request that reaches it. A
 * limited answer must make Http.request throw RateLimitException carrying a wait in seconds. Until
 * clearThrottle runs, later requests must fail the same way without touching the network. The lock
 * outlives a single call, so each test clears it before binding and again after stopping, keeping
 * it from leaking between tests.
 */
package com.poc.stellantis.net

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test

/** Verrou de quota de [Http] face à un petit serveur local. */
class HttpQuotaTest {

    private lateinit var server: HttpServer
    /**
     * Counts only requests that actually reached the server, so an unchanged count proves a call
     * was refused locally by the lock.
     */
    private val hits = AtomicInteger()

    // Chemin → (code, en-têtes)
    private val routes = mapOf(
        "/retry" to (429 to mapOf("Retry-After" to "7", "X-RateLimit-Reset" to "9")),
        "/reset" to (429 to mapOf("X-RateLimit-Reset" to "9")),
        "/bare" to (429 to emptyMap()),
        "/zero" to (429 to mapOf("Retry-After" to "0")),
        "/rem1" to (200 to mapOf("X-RateLimit-Remaining-1" to "0")),
        "/rem2" to (200 to mapOf("X-RateLimit-Remaining-2" to "0", "X-RateLimit-Remaining-1" to "4")),
        "/ok" to (200 to mapOf("X-RateLimit-Remaining-1" to "3")),
    )

    @Before fun start() {
        Http.clearThrottle()
        // Port 0 lets the system pick a free port; url reads the real one back from
        // server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            hits.incrementAndGet()
            // getValue throws for any path missing from routes, so only the mapped paths can be
            // requested.
            val (code, headers) = routes.getValue(ex.requestURI.path)
            headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            // Every response carries the same body, which lets the zero-counter test compare a
            // whole Http.Response.
            val body = "corps".toByteArray()
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After fun stop() {
        server.stop(0)
        Http.clearThrottle()
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * fail throws AssertionError, which the RateLimitException catch does not take, so a request
     * that returns normally fails the test; the trailing 0 only gives the try branch a Long type.
     */
    private fun waitOf(path: String): Long = try {
        Http.request(url(path)); fail("RateLimitException attendue pour $path"); 0
    } catch (e: Http.RateLimitException) { e.retryAfterSeconds }

    /**
     * /retry sends Retry-After 7 and X-RateLimit-Reset 9, and 7 wins; the following /ok call must
     * report the remaining part of that wait (1..7) while the hit count stays at 1.
     */
    @Test fun retryAfterLocksLaterCallsWithoutNetworkUntilCleared() {
        assertEquals(7L, waitOf("/retry"))  // Retry-After passe avant X-RateLimit-Reset
        assertEquals(1, hits.get())
        val left = waitOf("/ok")
        assertTrue("attente restante $left", left in 1..7)
        assertEquals("aucun appel réseau pendant le verrou", 1, hits.get())
        Http.clearThrottle()
        assertEquals(200, Http.request(url("/ok")).code)
        assertEquals(2, hits.get())
    }

    /**
     * Wait rules traced: /reset gives 9 from the reset header, /bare with no header gives the 60 s
     * default, and /zero with Retry-After 0 is raised to 1. throttledForSeconds reading 1 shows
     * the floor is applied to the stored lock as well as to the exception.
     */
    @Test fun waitFromResetHeaderElseDefaultAndAtLeastOneSecond() {
        assertEquals(9L, waitOf("/reset"))
        Http.clearThrottle()
        assertEquals(60L, waitOf("/bare"))
        Http.clearThrottle()
        assertEquals(1L, waitOf("/zero"))
        assertEquals("le verrou de 1 s bloque bien", 1L, Http.throttledForSeconds)
    }

    /**
     * A 200 carrying any X-RateLimit-Remaining-N at 0 is still returned intact, and then the next
     * call is locked for close to 60 s (55..60 allows for elapsed time); /rem2 shows one counter
     * at zero is enough even when another counter is 4.
     */
    @Test fun remainingCounterAtZeroReturnsResponseThenBlocks() {
        for (path in listOf("/rem1", "/rem2")) {
            Http.clearThrottle()
            val resp = Http.request(url(path))
            assertEquals(Http.Response(200, "corps"), resp)
            assertTrue(waitOf("/ok") in 55..60)
        }
        // Compteur non nul : pas de pause
        Http.clearThrottle()
        // /ok reports 3 remaining, so no lock is set and throttledForSeconds stays 0.
        Http.request(url("/ok"))
        assertEquals(0L, Http.throttledForSeconds)
    }
}
