/*
 * Takes one signed-in thermal account through each branch of CommandCenter.ensureMqttToken.
 * Between calls, only the Session expiry fields, the customer id and the stored OTP generator
 * change. A valid token is kept and an expired one is refreshed. When the refresh has expired too,
 * the saved generator reactivates silently. Without a generator or a customer id,
 * ActivationLostException is thrown.
 */
package com.poc.stellantis.commands

import com.poc.stellantis.activateRemote
import com.poc.stellantis.core.Session
import com.poc.stellantis.otp.OtpStore
import com.poc.stellantis.signIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** CommandCenter.ensureMqttToken contre le serveur de remplacement (compte thermique). */
@RunWith(RobolectricTestRunner::class)
class CommandCenterTokenTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun refreshesThenReactivatesSilentlyFromSavedGeneratorElseActivationLost() {
        signIn(ctx, "thermique@example.com", "thermique1234")
        // Activation saves the generator in OtpStore under the customer id, which is where the
        // silent reactivation loads it from.
        activateRemote(ctx, "thermique@example.com", "4321")
        val session = Session(ctx)
        val center = CommandCenter(ctx)
        val customer = session.customerId!!

        // Jeton encore valide : rien ne change
        val valid = session.mqttAccessToken
        runBlocking { center.ensureMqttToken() }
        assertEquals(valid, session.mqttAccessToken)

        // Jeton expiré, refresh valide : rafraîchissement
        session.mqttExpiresAtMillis = 0
        runBlocking { center.ensureMqttToken() }
        val refreshed = session.mqttAccessToken
        assertNotEquals(valid, refreshed)

        // Refresh expiré : réactivation par le générateur sauvegardé, dont l'état avance
        session.mqttExpiresAtMillis = 0
        session.mqttRefreshExpiresAtMillis = 0
        // Reading the saved counter before and after shows that exactly one code was generated and
        // the advanced state was written back.
        val before = OtpStore.load(ctx, customer)!!.toJson().getLong("counter")
        runBlocking { center.ensureMqttToken() }
        assertNotEquals(refreshed, session.mqttAccessToken)
        assertEquals(before + 1, OtpStore.load(ctx, customer)!!.toJson().getLong("counter"))

        // Sans générateur sur l'appareil, puis sans customer id : activation perdue
        session.mqttRefreshExpiresAtMillis = 0
        OtpStore.clear(ctx, customer)
        assertThrows(CommandCenter.ActivationLostException::class.java) { runBlocking { center.ensureMqttToken(force = true) } }
        session.customerId = null
        assertThrows(CommandCenter.ActivationLostException::class.java) { runBlocking { center.ensureMqttToken(force = true) } }
    }
}
