/*
 * Tests the API client's private response handling and its token refresh under Robolectric. handle
 * is reached by reflection, and each status code and JSON body must map to a returned body, a
 * null, or a typed Http exception whose message is built from known error fields. For refresh, the
 * brand catalog's private static cache is replaced with one brand whose OAuth base URL is a local
 * HttpServer. That server records every query string and always answers with a new token pair.
 * setUp points the Session at that brand, and tearDown resets the cache and clears the throttle.
 */
package com.poc.stellantis.net

import com.poc.stellantis.core.BrandCatalog
import com.poc.stellantis.core.BrandConfig
import com.poc.stellantis.core.CountryConfig
import com.poc.stellantis.core.Session
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.InvocationTargetException
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StellantisApiTest {

    /**
     * One Robolectric application context is shared by the client and the Session, so both see the
     * same stored tokens.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val api = StellantisApi(app)
    private val session = Session(app)
    private lateinit var server: HttpServer
    /**
     * The handler runs on the server's thread while the test reads on its own, hence a
     * copy-on-write list.
     */
    private val queries = CopyOnWriteArrayList<String>()

    // Catalogue remplacé par une marque dont l'oauth_url est notre serveur local
    private val catalogCache = BrandCatalog::class.java.getDeclaredField("cache").apply { isAccessible = true }

    @Before fun setUp() {
        Http.clearThrottle()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            queries += ex.requestURI.query
            // Fixed answer for every request: access a2, refresh r2, valid for 3600 s.
            val body = """{"access_token":"a2","refresh_token":"r2","expires_in":3600}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        val country = CountryConfig("FR", "fr-FR", "cid", "secret")
        val brand = BrandConfig("MyTest", "http://127.0.0.1:${server.address.port}", "realm", "mytest", mapOf("FR" to country))
        // The field is static, so the receiver is null; the key must equal session.brandName
        // below.
        catalogCache.set(null, mapOf("MyTest" to brand))
        session.brandName = "MyTest"
        session.countryCode = "FR"
    }

    @After fun tearDown() {
        server.stop(0)
        // Resets the cache to null so the stub brand is not seen by later tests.
        catalogCache.set(null, null)
        Http.clearThrottle()
    }

    /** Appelle handle() ; rend le corps ou l'exception levée. */
    private fun handle(code: Int, body: String): Any? {
        // The method is looked up by its single Http.Response parameter; invoke wraps whatever
        // handle throws in InvocationTargetException, which is unwrapped so callers can check the
        // real exception type.
        val m = StellantisApi::class.java.getDeclaredMethod("handle", Http.Response::class.java)
        m.isAccessible = true
        return try { m.invoke(api, Http.Response(code, body)) } catch (e: InvocationTargetException) { e.targetException }
    }

    /**
     * reified T makes the is-check possible at run time; the assertion message shows the code and
     * the actual result.
     */
    private inline fun <reified T : Exception> thrown(code: Int, body: String): T =
        handle(code, body).let { assertTrue("HTTP $code : $it", it is T); it as T }

    /**
     * Traced mapping: 200 returns the body; 404 with numeric code 40400 gives null, while 404 with
     * string code "40401" throws ApiException; 400 invalid_grant is an auth failure, other 400s
     * are ApiException; 401 and 5xx are CommunicationException; 403 is ApiException.
     */
    @Test fun statusCodesMapToResultOrException() {
        assertEquals("ok", handle(200, "ok"))
        assertNull(handle(404, """{"code":40400,"message":"absent"}"""))
        assertEquals(404, thrown<Http.ApiException>(404, """{"code":"40401"}""").statusCode)
        thrown<Http.AuthFailedException>(400, """{"error":"invalid_grant","error_description":"expiré"}""")
        assertEquals(400, thrown<Http.ApiException>(400, """{"error":"invalid_request"}""").statusCode)
        thrown<Http.CommunicationException>(401, "")
        thrown<Http.CommunicationException>(500, """{"code":"50000","message":"panne"}""")
        thrown<Http.CommunicationException>(503, "")
        assertEquals(403, thrown<Http.ApiException>(403, "").statusCode)
    }

    /**
     * Message rules traced: httpMessage - moreInformation, error - error_description, message -
     * code; any other body becomes "HTTP code : body" cut to 300 characters, and a blank body
     * leaves just "HTTP code".
     */
    @Test fun errorMessageComposition() {
        fun msg(code: Int, body: String) = (handle(code, body) as Exception).message
        assertEquals("Forbidden - quota", msg(403, """{"httpMessage":"Forbidden","moreInformation":"quota"}"""))
        assertEquals("invalid_grant - expiré", msg(400, """{"error":"invalid_grant","error_description":"expiré"}"""))
        assertEquals("absent - 40401", msg(404, """{"message":"absent","code":"40401"}"""))
        assertEquals("HTTP 403 : {\"other\":1}", msg(403, """{"other":1}"""))
        val html = "<html>" + "x".repeat(400)
        assertEquals("HTTP 502 : " + html.take(300), msg(502, html))
        assertEquals("HTTP 418", msg(418, "  "))
    }

    /**
     * With no tokens the call must fail as an auth error before any request. With 310 s left
     * nothing is sent; with 290 s left, under the five-minute margin, exactly one refresh is sent
     * with r1. The server's a2/r2 then replace the stored pair, and the expiry must land about
     * 3600 s ahead, checked loosely as more than 3500 s.
     */
    @Test fun ensureValidTokenRefreshesOnlyWithinFiveMinutes() = runBlocking {
        session.clearTokens()
        assertTrue(runCatching { api.ensureValidToken() }.exceptionOrNull() is Http.AuthFailedException)
        assertTrue(queries.isEmpty())

        session.saveTokens("a1", "r1", 310)  // expire dans plus de 5 min : rien à faire
        api.ensureValidToken()
        assertTrue(queries.isEmpty())
        assertEquals("a1", session.accessToken)

        session.saveTokens("a1", "r1", 290)  // expire dans moins de 5 min : rafraîchi
        api.ensureValidToken()
        assertEquals(1, queries.size)
        assertTrue(queries[0], queries[0].contains("grant_type=refresh_token&refresh_token=r1"))
        assertEquals("a2", session.accessToken)
        assertEquals("r2", session.refreshToken)
        assertTrue(session.expiresAtMillis > System.currentTimeMillis() + 3_500_000)
    }
}
