/*
 * Tests the OTP setup screen. A request for an SMS code is followed by activation with that code
 * and the PIN. Activation is refused for missing fields and for a wrong PIN, and succeeds with
 * RESULT_OK and remote commands marked configured. The generator state saved by OtpStore is
 * reloaded, and its next code must still buy a new MQTT token. A second test calls the private
 * error mapper by reflection to check the messages shown for service refusals.
 */
package com.poc.stellantis.ui

import android.app.Activity
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.poc.stellantis.CUSTOMER
import com.poc.stellantis.EMAIL
import com.poc.stellantis.PIN
import com.poc.stellantis.R
import com.poc.stellantis.core.Session
import com.poc.stellantis.net.StellantisApi
import com.poc.stellantis.otp.OtpStore
import com.poc.stellantis.signIn
import com.poc.stellantis.stubs.StandIns
import com.poc.stellantis.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtpSetupActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun smsThenPinActivatesGeneratorWhoseSavedStateKeepsMakingAcceptedCodes() {
        signIn(ctx)
        val activity = Robolectric.buildActivity(OtpSetupActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.txtStatus)
        // Fills both fields and presses activate, as a user would.
        fun activate(sms: String, pin: String) {
            activity.findViewById<TextInputEditText>(R.id.editSms).setText(sms)
            activity.findViewById<TextInputEditText>(R.id.editPin).setText(pin)
            activity.findViewById<android.view.View>(R.id.btnActivate).performClick()
        }
        // An empty SMS code is rejected with a message before anything is sent.
        activate("", PIN)
        assertEquals("Renseignez le code SMS et le code PIN.", status.text.toString())

        activity.findViewById<android.view.View>(R.id.btnSendSms).performClick()
        waitUntil("SMS demandé") { status.text.startsWith("SMS demandé pour le compte $CUSTOMER") }
        // Reads the SMS code the local server recorded for the test account's email.
        val sms = StandIns.lastSmsCode(EMAIL)!!

        // A wrong PIN reaches the service and comes back as an OTP failure.
        activate(sms, "0000")
        waitUntil("refus") { status.text.startsWith("Échec OTP") }
        assertEquals("Échec OTP : code SMS ou code PIN invalide.", status.text.toString())

        activate(sms, PIN)
        // Success finishes the screen with RESULT_OK.
        waitUntil("activation") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val session = Session(ctx)
        assertTrue(session.remoteCommandsConfigured)

        // L'état sauvegardé, relu, produit le code suivant que l'API accepte
        val first = session.mqttAccessToken
        val reloaded = OtpStore.load(ctx, CUSTOMER)!!
        // A code from the reloaded state must be accepted; the new token proves the saved state
        // was usable.
        runBlocking { StellantisApi(ctx).getMqttTokenWithOtp(reloaded.generateOtpCode()) }
        assertTrue(session.mqttAccessToken != first)
    }

    @Test
    fun serviceRefusalsAreExplained() {
        // Built without lifecycle calls, since only an instance is needed to call the method.
        val activity = Robolectric.buildActivity(OtpSetupActivity::class.java).get()
        // friendlyOtpError is private, so it is reached by reflection.
        val friendly = OtpSetupActivity::class.java.getDeclaredMethod("friendlyOtpError", String::class.java)
            .apply { isAccessible = true }
        fun explain(raw: String?) = friendly.invoke(activity, raw) as String
        assertTrue(explain("NOK MaxNbTools").startsWith("limite d'appareils associés"))
        assertTrue(explain("BLOCKED").startsWith("trop de codes PIN erronés"))
        // Unmapped messages pass through unchanged, and null gives a fixed text.
        assertEquals("HTTP 500", explain("HTTP 500"))
        assertEquals("erreur inconnue", explain(null))
    }
}
