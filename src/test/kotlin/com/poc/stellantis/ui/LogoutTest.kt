/*
 * Checks both ways to sign out. From the vehicle list menu, the token is revoked on the server and
 * the session is wiped except for the brand, and setup opens with no toast. Reusing the old
 * refresh token must then fail. From the More tab, a revocation blocked by Http's quota still
 * signs out. It also shows a toast saying access could not be revoked, and the quota block is
 * cleared. assertSignedOut holds the shared definition of a cleared session.
 */
package com.poc.stellantis.ui

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.poc.stellantis.CUSTOMER
import com.poc.stellantis.R
import com.poc.stellantis.VIN_ELEC
import com.poc.stellantis.core.Session
import com.poc.stellantis.core.VehicleRepository
import com.poc.stellantis.core.store.VehiclePrefs
import com.poc.stellantis.latestDialog
import com.poc.stellantis.net.Http
import com.poc.stellantis.net.StellantisApi
import com.poc.stellantis.signIn
import com.poc.stellantis.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val session = Session(ctx)

    /**
     * Signed out means the access, customer and MQTT values are null while the chosen brand is
     * kept.
     */
    private fun assertSignedOut() {
        assertNull(session.accessToken)
        assertNull(session.customerId)
        assertNull(session.mqttAccessToken)
        assertEquals("MyPeugeot", session.brandName)
    }

    @Test
    fun menuRevokesTokenClearsSessionAndMqttThenBackToSetup() {
        signIn(ctx)
        // MQTT tokens are added, so the logout must clear them too.
        session.saveMqttTokens("mqtt", "mqtt-refresh", 900)
        // Kept so the test can later prove the server no longer accepts it.
        val refresh = session.refreshToken!!
        val activity = Robolectric.buildActivity(VehiclesActivity::class.java).setup().get()
        waitUntil("liste") { VehicleRepository.vehicles.isNotEmpty() }
        // Clicks options menu item id 2, which triggers the logout here.
        shadowOf(activity).clickMenuItem(2)
        waitUntil("retour à la configuration") { activity.isFinishing }
        assertEquals(SetupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertSignedOut()
        // No toast is shown, because the revocation went through.
        assertNull(ShadowToast.getLatestToast())
        // Le jeton révoqué ne sert plus
        session.saveTokens("x", refresh, 0)
        assertThrows(Http.AuthFailedException::class.java) { runBlocking { StellantisApi(ctx).refreshTokens() } }
    }

    @Test
    fun failedRevocationFromMoreIsToldAndQuotaReset() {
        signIn(ctx)
        VehiclePrefs(ctx, CUSTOMER).markPrompted(VIN_ELEC)
        val activity = JobScreens.openMain(ctx, "veh-e208", VIN_ELEC, "Electric", "e-208")
        JobScreens.nav(activity, R.id.nav_more)
        // Quota bloqué : la révocation ne peut pas partir
        Http::class.java.getDeclaredField("blockedUntilMillis").apply { isAccessible = true }
            .setLong(Http, System.currentTimeMillis() + 60_000)
        activity.findViewById<android.view.View>(R.id.btnLogout).performClick()
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("déconnexion") { activity.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("L'accès n'a pas pu être révoqué"))
        // The setup start is read from the application's shadow rather than the activity's.
        assertEquals(SetupActivity::class.java.name, shadowOf(ctx).nextStartedActivity.component?.className)
        assertSignedOut()
        // Signing out clears the quota block, so throttledForSeconds reads 0 afterwards.
        assertEquals(0L, Http.throttledForSeconds)
    }
}
