/*
 * Drives the commands screen end to end under Robolectric. It unlocks through a confirmation
 * dialog, then locks with a rejected MQTT token while the user leaves the screen. Last, it picks
 * and schedules a charge time. Each effect is checked by reading the vehicle status back through
 * the API client. Every click waits for the link label to read connected and for a snapshot to be
 * loaded; the stale token is set just before the lock so the resend path runs.
 */
package com.poc.stellantis.ui

import android.content.DialogInterface
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import com.poc.stellantis.CUSTOMER
import com.poc.stellantis.R
import com.poc.stellantis.VIN_ELEC
import com.poc.stellantis.activateRemote
import com.poc.stellantis.core.Session
import com.poc.stellantis.core.store.VehiclePrefs
import com.poc.stellantis.latestDialog
import com.poc.stellantis.net.StellantisApi
import com.poc.stellantis.signIn
import com.poc.stellantis.textsOf
import com.poc.stellantis.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommandsFragmentTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun linkUnlocksWithConfirmationLocksResendsOnRejectedTokenAndSchedulesCharge() {
        signIn(ctx)
        activateRemote(ctx)
        VehiclePrefs(ctx, CUSTOMER).markPrompted(VIN_ELEC)
        val activity = JobScreens.openMain(ctx, "veh-e208", VIN_ELEC, "Electric", "e-208")
        val vm = JobScreens.vm(activity)
        // Les messages du ViewModel s'affichent en Snackbar
        fun shown(msg: String) = textsOf(activity.window.decorView).lines().contains(msg)
        JobScreens.nav(activity, R.id.nav_commands)
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        waitUntil("liaison MQTT") { text(R.id.txtLinkState) == "Véhicule connecté" && vm.snapshot.value != null }
        // Fetches a fresh status each call and returns the first lockedStates entry; !! fails the
        // test on a null status.
        fun doors() = runBlocking { StellantisApi(ctx).getStatus("veh-e208") }!!
            .getJSONObject("doorsState").getJSONArray("lockedStates").getString(0)

        // Unlock is only sent after the confirmation dialog's positive button is pressed.
        activity.findViewById<android.view.View>(R.id.tileUnlock).performClick()
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("déverrouillage") { shown("Déverrouiller : effectué") }
        assertEquals("Unlocked", doors())

        // Jeton refusé par le véhicule, l'utilisateur ayant déjà changé d'écran : la même commande
        // repart avec un jeton rafraîchi
        Session(ctx).mqttAccessToken = "jeton-perime"
        activity.findViewById<android.view.View>(R.id.tileLock).performClick()
        JobScreens.nav(activity, R.id.nav_home)
        waitUntil("verrouillage renvoyé") { doors() == "Locked" }
        JobScreens.nav(activity, R.id.nav_commands)

        activity.findViewById<android.view.View>(R.id.btnPickTime).performClick()
        (latestDialog() as AlertDialog).apply {
            // The picker is found inside the dialog and set to 06:05 before confirming; the label
            // shows it zero-padded.
            JobScreens.views(window!!.decorView).filterIsInstance<TimePicker>().single().apply { hour = 6; minute = 5 }
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitUntil("heure choisie") { text(R.id.txtChargeTime) == "06:05" }
        activity.findViewById<android.view.View>(R.id.btnSchedule).performClick()
        waitUntil("charge programmée") { shown("Programmer la charge : effectué") }
        // The scheduled time is stored on the first energy's charging extension as PT6H05M.
        assertEquals("PT6H05M", runBlocking { StellantisApi(ctx).getStatus("veh-e208") }!!.getJSONArray("energies")
            .getJSONObject(0).getJSONObject("extension").getJSONObject("electric").getJSONObject("charging")
            .getString("nextDelayedTime"))
    }
}
