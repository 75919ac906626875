/*
 * Checks that the data screen shows exactly what SensorCatalog.build produces for the selected
 * tab. Input is the ViewModel's current snapshot, status and maintenance, minus sensors hidden in
 * VehiclePrefs, with a header at each category change. openData signs in, opens the main activity
 * for the electric VIN, and waits for status and maintenance before each test. Tests cover the
 * default tab remembered per VIN and hiding a sensor by long press with Snackbar undo.
 */
package com.poc.stellantis.ui

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.poc.stellantis.CUSTOMER
import com.poc.stellantis.R
import com.poc.stellantis.VIN_ELEC
import com.poc.stellantis.core.store.VehiclePrefs
import com.poc.stellantis.dialogText
import com.poc.stellantis.sensors.SensorCatalog
import com.poc.stellantis.signIn
import com.poc.stellantis.ui.JobScreens.text
import com.poc.stellantis.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DataFragmentTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * The same per-customer store the screen writes, read back by the assertions.
     */
    private val prefs = VehiclePrefs(ctx, CUSTOMER)
    private lateinit var main: MainActivity
    private lateinit var vm: VehicleViewModel

    @Before
    fun openData() {
        signIn(ctx)
        prefs.markPrompted(VIN_ELEC)
        main = JobScreens.openMain(ctx, "veh-e208", VIN_ELEC, "Electric", "Peugeot e-208")
        vm = JobScreens.vm(main)
        JobScreens.nav(main, R.id.nav_data)
        // catalog() dereferences the snapshot with !!, and the Entretien tab needs maintenance, so
        // both must be present first.
        waitUntil("statut et entretien affichés") {
            vm.snapshot.value != null && vm.maintenance.value != null
        }
    }

    private fun list() = main.findViewById<RecyclerView>(R.id.list)
    private fun tabs() = main.findViewById<TabLayout>(R.id.tabs)

    /** Toutes les lignes de l'adaptateur : « # catégorie » ou « libellé = valeur unité ». */
    private fun rows(): List<String> {
        // Runs pending main-thread work so the adapter reflects the latest tab or hidden set.
        ShadowLooper.idleMainLooper()
        val rv = list(); val ad = rv.adapter!!
        return (0 until ad.itemCount).map { i ->
            val h = ad.createViewHolder(rv, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) }.itemView
            h.findViewById<TextView>(R.id.txtSection)?.let { "# ${it.text}" }
                ?: "${text(h, R.id.txtLabel)} = ${text(h, R.id.txtValue)} ${text(h, R.id.txtUnit)}".trim()
        }
    }

    /** Lignes attendues : éléments du catalogue pour l'onglet, en-tête à chaque catégorie. */
    private fun catalog(tab: SensorCatalog.Tab): List<String> {
        // Same inputs as the screen, with motorization Electric, filtered to the tab and to keys
        // not hidden; a header is added at index 0 or whenever the category differs from the
        // previous item.
        val items = SensorCatalog.build(vm.snapshot.value!!, vm.status.value, "Electric", vm.maintenance.value)
            .filter { it.tab == tab && it.key !in prefs.hidden(VIN_ELEC) }
        return items.flatMapIndexed { i, it ->
            listOfNotNull("# ${it.category}".takeIf { _ -> i == 0 || items[i - 1].category != it.category },
                "${it.label} = ${it.value} ${it.unit}".trim())
        }
    }

    @Test
    fun stateAndMaintenanceTabsFromCatalogWithDefaultTabKeptPerVin() {
        // Compared in full, order included.
        assertEquals(catalog(SensorCatalog.Tab.ETAT), rows())
        assertEquals("# Accès et sécurité", rows()[0])
        assertTrue(rows().contains("Coffre = Ouvert"))

        // Selecting the second tab must store index 1 as the VIN's default tab.
        tabs().getTabAt(1)!!.select()
        assertEquals(1, prefs.defaultDataTab(VIN_ELEC))
        assertEquals(catalog(SensorCatalog.Tab.ENTRETIEN), rows())
        assertTrue(rows().contains("Prochaine révision = 124 jours"))

        // Retour sur l'onglet Données : nouveau fragment, onglet Entretien retenu
        JobScreens.nav(main, R.id.nav_home)
        JobScreens.nav(main, R.id.nav_data)
        assertEquals(1, tabs().selectedTabPosition)
        assertEquals(catalog(SensorCatalog.Tab.ENTRETIEN), rows())
    }

    @Test
    fun longPressHidesSensorAndSnackbarUndoRestoresIt() {
        // Picks the laid-out row labelled Alarme among the list's children.
        val row = JobScreens.children(list())
            .first { it.findViewById<TextView>(R.id.txtLabel)?.text == "Alarme" }
        assertTrue(row.performLongClick())
        assertTrue(dialogText().contains("Masquer ce capteur ?"))
        // Confirming must hide key alarm in prefs and drop its row.
        JobScreens.click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(setOf("alarm"), prefs.hidden(VIN_ELEC))
        assertFalse(rows().any { it.startsWith("Alarme") })

        // The Snackbar action is found by its text Annuler.
        fun undo() = JobScreens.views(main.window.decorView).firstOrNull { it is Button && it.text == "Annuler" }
        waitUntil("snackbar") { undo() != null }
        undo()!!.performClick()
        // Runs the undo's pending work before checking that nothing is hidden and the Alarme row
        // is back.
        ShadowLooper.idleMainLooper()
        assertEquals(emptySet<String>(), prefs.hidden(VIN_ELEC))
        assertTrue(rows().contains("Alarme = Armée"))
    }
}
