/*
 * Covers LoginActivity's OAuth WebView against a local server. Each test takes the authorize URL
 * the activity loaded and gets a redirect from submitLogin. The redirect is fed to the
 * WebViewClient's shouldOverrideUrlLoading, which must claim it. A valid redirect must exchange
 * the code, store the tokens and customer id, move pre-login data to that customer and start
 * VehiclesActivity. A tampered state or a missing code must show an error and store no token.
 * Leaving the screen during the exchange must show no dialog.
 */
package com.poc.stellantis.ui

import android.webkit.WebView
import com.poc.stellantis.CUSTOMER
import com.poc.stellantis.R
import com.poc.stellantis.core.Session
import com.poc.stellantis.core.store.AccountPrefs
import com.poc.stellantis.core.store.LocalStore
import com.poc.stellantis.stubs.StandIns
import com.poc.stellantis.dialogText
import com.poc.stellantis.submitLogin
import com.poc.stellantis.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Starts the local server the authorize URL points to, and sets brand and country before
        // any activity opens.
        StandIns.ensureRunning()
        Session(ctx).apply { brandName = "MyPeugeot"; countryCode = "FR" }
    }

    /**
     * Returns the activity together with its WebView, whose shadow exposes the last loaded URL and
     * the installed client.
     */
    private fun open() = Robolectric.buildActivity(LoginActivity::class.java).setup().get().let {
        it to it.findViewById<WebView>(R.id.webView)
    }

    @Suppress("DEPRECATION")
    @Test
    fun signInExchangesCodeFetchesCustomerAdoptsLocalDataAndOpensVehicles() {
        // A last-vehicle VIN saved with no customer (null id) must be carried over to the customer
        // who signs in.
        AccountPrefs(ctx, null).setLastVehicleVin("VINANONYME")
        val (activity, web) = open()
        val authorize = shadowOf(web).lastLoadedUrl
        assertTrue(authorize.startsWith("http://localhost:18080/am/oauth2/authorize?client_id=peugeot-fr-client"))

        val redirect = submitLogin(authorize)
        // True means the client handles the redirect itself instead of letting the WebView load
        // it.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, redirect))
        // peek leaves the intent queued, so nextStartedActivity can still read it below.
        waitUntil("écran des véhicules") { shadowOf(activity).peekNextStartedActivity() != null }

        assertEquals(VehiclesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val session = Session(ctx)
        assertTrue(session.isAuthenticated)
        assertEquals(CUSTOMER, session.customerId)
        // The stored OAuth state is cleared once it has been consumed.
        assertNull(session.oauthState)
        assertEquals("VINANONYME", AccountPrefs(ctx, CUSTOMER).lastVehicleVin())
        // The pre-login _local folder is gone once its data has moved under the customer.
        assertTrue(!File(LocalStore.root(ctx), "_local").exists())
    }

    @Suppress("DEPRECATION")
    @Test
    fun wrongStateOrMissingCodeShowsErrorAndExchangesNothing() {
        // Two tamperings: replace the state with a different hex value, or drop the code parameter
        // together with its trailing ampersand.
        for (tamper in listOf<(String) -> String>(
            { it.replace(Regex("state=[0-9a-f]+"), "state=deadbeef") },
            { it.replace(Regex("code=[0-9a-f]+&?"), "") },
        )) {
            val (activity, web) = open()
            val redirect = tamper(submitLogin(shadowOf(web).lastLoadedUrl))
            assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, redirect))
            assertTrue(dialogText().contains("Erreur d'authentification"))
            assertNull(shadowOf(activity).nextStartedActivity)
            // No token is stored, so the redirect was refused before any code exchange took
            // effect.
            assertNull(Session(ctx).accessToken)
        }
    }

    @Suppress("DEPRECATION")
    @Test
    fun screenLeftDuringCodeExchangeShowsNoError() {
        // Keeps the controller so the lifecycle can be driven by hand.
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val web = controller.get().findViewById<WebView>(R.id.webView)
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, submitLogin(shadowOf(web).lastLoadedUrl)))
        // Jetons enregistrés, retour sur le thread principal pas encore exécuté : l'écran est quitté.
        val end = System.currentTimeMillis() + 30_000
        // Polls real time rather than the looper, because the exchange finishes off the main
        // thread while its posted completion stays unrun until idled.
        while (!Session(ctx).isAuthenticated && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(Session(ctx).isAuthenticated)
        // Destroying the screen before idling makes the pending completion run after the screen is
        // gone; it must then show no dialog.
        controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
