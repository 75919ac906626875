/*
 * Tests MainActivity's vehicle naming and switching, plus the bell and version views. The first
 * open of a VIN shows a naming prompt filled with the title, and its answer is saved in
 * VehiclePrefs and shown in the header. A second open of the same VIN asks nothing. The More tab
 * offers renaming and, once two vehicles are known, a picker that restarts MainActivity on the
 * other vehicle and finishes the current one. A second test checks the empty notifications dialog
 * and the version line.
 */
package com.poc.stellantis.ui

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.poc.stellantis.CUSTOMER
import com.poc.stellantis.R
import com.poc.stellantis.VIN_ELEC
import com.poc.stellantis.VIN_HYBRID
import com.poc.stellantis.core.store.VehiclePrefs
import com.poc.stellantis.dialogText
import com.poc.stellantis.signIn
import com.poc.stellantis.ui.JobScreens.text
import com.poc.stellantis.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        signIn(ctx)
    }

    private fun open() = JobScreens.openMain(ctx, "veh-e208", VIN_ELEC, "Electric", "Peugeot e-208")
    /**
     * Finds the dialog's single EditText by walking its decor view; it fails if there is none or
     * more than one.
     */
    private fun input() = JobScreens.views(JobScreens.dialog().window!!.decorView).filterIsInstance<EditText>().single()

    @Test
    fun namingPromptOnFirstOpenRenameFromMoreAndPickerSwitchesVehicle() {
        val main = open()
        // Idling lets the first-open naming prompt be posted and shown.
        ShadowLooper.idleMainLooper()
        assertTrue(dialogText().contains("Nommez ce véhicule"))
        // The prompt is pre-filled with the title extra.
        assertEquals("Peugeot e-208", input().text.toString())
        input().setText("Ma 208")
        JobScreens.click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Ma 208", VehiclePrefs(ctx, CUSTOMER).name(VIN_ELEC))
        assertEquals("Ma 208", text(main.window.decorView, R.id.txtVehicle))

        // Deuxième ouverture du même VIN : plus de question
        val shown = ShadowDialog.getShownDialogs().size
        open(); ShadowLooper.idleMainLooper()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        JobScreens.nav(main, R.id.nav_more)
        main.findViewById<View>(R.id.btnRename).performClick()
        assertTrue(dialogText().contains("Renommer le véhicule"))
        assertEquals("Ma 208", input().text.toString())
        // The negative button closes the rename dialog and leaves the name unchanged.
        JobScreens.click(DialogInterface.BUTTON_NEGATIVE)

        // Deux véhicules sur le compte : bouton de changement, puis choix de l'autre
        val switch = main.findViewById<View>(R.id.btnSwitchVehicle)
        // The button becomes visible asynchronously, so the test waits before clicking it.
        waitUntil("bouton de changement") { switch.visibility == View.VISIBLE }
        switch.performClick()
        val picker = JobScreens.dialog().listView
        // Each entry shows the name, a dash and the motorisation label, and the renamed vehicle
        // appears under its new name.
        assertEquals(listOf("Ma 208 — Électrique", "Peugeot 3008 Hybrid — Hybride"),
            (0 until picker.adapter.count).map { picker.adapter.getItem(it).toString() })
        // performItemClick needs a row view, so adapter.getView builds one for position 1, the
        // hybrid vehicle.
        picker.performItemClick(picker.adapter.getView(1, null, picker), 1, 1L)
        ShadowLooper.idleMainLooper()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals(VIN_HYBRID, next.getStringExtra(MainActivity.EXTRA_VIN))
        assertEquals("veh-3008", next.getStringExtra(MainActivity.EXTRA_ID))
        assertEquals("Hybrid", next.getStringExtra(MainActivity.EXTRA_MOTOR))
        assertEquals("Peugeot 3008 Hybrid", next.getStringExtra(MainActivity.EXTRA_TITLE))
        // Picking another vehicle finishes this activity after starting the new one.
        assertTrue(main.isFinishing)
    }

    @Test
    fun bellShowsNotificationsAndMoreShowsManifestVersion() {
        // Marking the VIN prompted keeps the naming dialog from competing with the bell dialog.
        VehiclePrefs(ctx, CUSTOMER).markPrompted(VIN_ELEC)
        val main = open()
        main.findViewById<View>(R.id.btnBell).performClick()
        assertTrue(dialogText().trim().startsWith("Notifications"))
        assertTrue(dialogText().contains("Aucune notification."))
        JobScreens.nav(main, R.id.nav_more)
        // The version line reads the app's version name.
        assertEquals("Version 1.0", text(main.window.decorView, R.id.txtVersion))
    }
}
