/*
 * Shows one vehicle at a time: the launching intent supplies its id, VIN, motorization, title and
 * picture, which are copied into an activity-scoped view model. The bottom-navigation screens and
 * the header, progress bar, snackbar and vehicle switcher all work from that view model. Each tab
 * selection builds a new fragment and swaps it into the container. The startup work runs only on a
 * fresh launch: open the home tab, refresh, connect, prune history, and ask once for a vehicle
 * name. While the activity is resumed, a main-thread runnable refreshes every minute; switching
 * vehicles starts a new instance and finishes this one.
 */
package com.poc.stellantis.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.poc.stellantis.R
import com.poc.stellantis.core.VehicleNaming
import com.poc.stellantis.core.store.AccountPrefs
import com.poc.stellantis.core.store.VehiclePrefs
import com.poc.stellantis.net.StellantisApi
import com.poc.stellantis.ui.screens.CommandsFragment
import com.poc.stellantis.ui.screens.DataFragment
import com.poc.stellantis.ui.screens.HomeFragment
import com.poc.stellantis.ui.screens.MapFragment
import com.poc.stellantis.ui.screens.MoreFragment

/**
 * Coquille principale : en-tête (titre = nom du véhicule) + navigation en bas
 * (Cockpit / Données / Commandes / Carte / Plus). Porte le véhicule reçu en
 * extras et le partage à tous les écrans via [vm].
 */
class MainActivity : AppCompatActivity() {

    /**
     * Scoped to this activity, so it outlives configuration changes; onCreate still rewrites its
     * fields from the intent each time.
     */
    private val vm: VehicleViewModel by viewModels()

    private lateinit var header: TextView
    private lateinit var progress: ProgressBar
    /**
     * Per-VIN store of user-chosen names and of whether the naming prompt was already shown; taken
     * from the view model.
     */
    private lateinit var names: VehiclePrefs

    // Rafraîchit automatiquement l'état pendant qu'on regarde le véhicule ;
    // mis en pause en arrière-plan.
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself after each run, so one post from onResume yields a refresh every
     * AUTO_REFRESH_MS until onPause removes it. It passes true, unlike the initial refresh().
     */
    private val autoRefresh = object : Runnable {
        override fun run() {
            vm.refresh(true)
            handler.postDelayed(this, AUTO_REFRESH_MS)
        }
    }

    companion object {
        const val EXTRA_VIN = "vin"
        const val EXTRA_ID = "vehicle_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_MOTOR = "motorization"
        const val EXTRA_PICTURE = "picture"
        /**
         * 60 000 ms is one minute; the first automatic refresh comes a full minute after resume,
         * not at once.
         */
        private const val AUTO_REFRESH_MS = 60_000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Missing extras become empty strings; an empty VIN skips recording the last vehicle and
        // skips the naming prompt.
        vm.vehicleId = intent.getStringExtra(EXTRA_ID) ?: ""
        vm.vin = intent.getStringExtra(EXTRA_VIN) ?: ""
        vm.motorization = intent.getStringExtra(EXTRA_MOTOR) ?: ""
        names = vm.prefs
        // The intent title is only the fallback handed to resolveName; a name stored for this VIN
        // can take its place.
        vm.title = names.resolveName(vm.vin, intent.getStringExtra(EXTRA_TITLE) ?: "")
        vm.primeFromCache() // affiche les données en cache sans attendre
        // Records this VIN as the account's last-viewed vehicle, keyed by the session's customer
        // id.
        if (vm.vin.isNotEmpty()) AccountPrefs(this, vm.session.customerId).setLastVehicleVin(vm.vin)
        vm.pictureUrl = intent.getStringExtra(EXTRA_PICTURE)

        header = findViewById(R.id.txtHeader)
        progress = findViewById(R.id.progress)
        findViewById<View>(R.id.btnBell).setOnClickListener { showNotifications() }

        val switchBtn = findViewById<View>(R.id.btnSwitchVehicle)
        switchBtn.setOnClickListener { showVehiclePicker() }
        // N'afficher le changement de véhicule que si le compte en possède plusieurs.
        vm.fetchVehicles { list -> switchBtn.visibility = if (list.size >= 2) View.VISIBLE else View.GONE }

        vm.loading.observe(this) { progress.visibility = if (it) View.VISIBLE else View.GONE }
        // Affiche les messages du ViewModel puis les efface.
        vm.toast.observe(this) { msg ->
            if (!msg.isNullOrBlank()) {
                Snackbar
                    .make(findViewById(R.id.container), msg, Snackbar.LENGTH_SHORT)
                    .show()
                // Clearing the value stops a re-subscribing observer, for example after rotation,
                // from receiving and showing the same message again.
                vm.toast.value = null
            }
        }
        vm.connected.observe(this) { }
        val nav = findViewById<BottomNavigationView>(R.id.bottomNav)
        // A new fragment instance is built on every selection; returning true lets the item appear
        // selected.
        nav.setOnItemSelectedListener { item ->
            val (frag, label) = when (item.itemId) {
                R.id.nav_home -> HomeFragment() to "Cockpit"
                R.id.nav_data -> DataFragment() to "Données"
                R.id.nav_commands -> CommandsFragment() to "Commandes"
                R.id.nav_map -> MapFragment() to "Carte"
                else -> MoreFragment() to "Plus"
            }
            show(frag, label)
            true
        }
        // Skipped on recreation, where the fragment manager restores the current fragment. Setting
        // selectedItemId fires the listener above, which shows HomeFragment.
        if (savedInstanceState == null) {
            nav.selectedItemId = R.id.nav_home
            vm.refresh()
            vm.connect()
            vm.pruneHistory() // purge l'ancien historique télémétrie
            // Proposer de nommer le véhicule une seule fois.
            if (vm.vin.isNotEmpty() && !names.wasPrompted(vm.vin)) {
                // Posting to the header delays the dialog until after the current onCreate pass
                // finishes.
                header.post { askVehicleName(firstTime = true) }
            }
        }
    }

    // Saisie du nom du véhicule (au premier accès, puis via Plus).
    fun askVehicleName(firstTime: Boolean) {
        val input = EditText(this).apply {
            // Prefills the stored name, or the current title, with the cursor at the end; input is
            // capped at 40 characters.
            setText(names.name(vm.vin) ?: vm.title)
            setSelection(text.length)
            setSingleLine()
            filters = arrayOf(InputFilter.LengthFilter(40))
        }
        // 20 dp in pixels: at density 2.0 that gives 40 px on the sides and 20 px on top.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val box = FrameLayout(this).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(input)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (firstTime) "Nommez ce véhicule" else "Renommer le véhicule")
            .setMessage(if (firstTime) "Donnez-lui un nom pour le reconnaître d'un coup d'œil. Vous pourrez le changer depuis Plus." else null)
            .setView(box)
            .setPositiveButton("Enregistrer") { _, _ ->
                val v = input.text.toString().trim()
                // A blank entry keeps the current name. The blank, negative and cancel paths all
                // call markPrompted so the first-time prompt does not return.
                if (v.isEmpty()) {
                    names.markPrompted(vm.vin)
                } else {
                    names.setName(vm.vin, v)
                    // Updates only the in-memory title; the header keeps showing the tab label.
                    vm.title = v
                    vm.notify("Véhicule renommé")
                }
            }
            .setNegativeButton(if (firstTime) "Plus tard" else "Annuler") { _, _ -> names.markPrompted(vm.vin) }
            .setOnCancelListener { names.markPrompted(vm.vin) }
            .create()
        dialog.show()
    }

    private fun show(fragment: Fragment, label: String) {
        // The header shows the tab label, not the vehicle name.
        header.text = label
        // Logo marque dans l'en-tête (uniquement sur le Cockpit).
        findViewById<View>(R.id.imgHeaderLogo).visibility =
            if (label == "Cockpit") View.VISIBLE else View.GONE
        // replace without a back stack, so Back leaves the activity instead of stepping through
        // earlier tabs.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    // Sélecteur de véhicule quand le compte en possède plusieurs.
    private fun showVehiclePicker() {
        // The list is fetched again on each press.
        vm.fetchVehicles { list ->
            if (list.size < 2) {
                vm.notify("Un seul véhicule sur ce compte")
                return@fetchVehicles
            }
            // Nom affiché = surcharge utilisateur ?: nom de l'API.
            // On ajoute un repère (6 derniers caractères du VIN) si deux véhicules
            // s'afficheraient sous le même libellé.
            val resolved = list.map {
                names.resolveName(it.vin, VehicleNaming.displayName(vm.session.brandName, it.model, it.brand)) +
                    " — " + VehicleNaming.motorizationLabel(it.motorization)
            }
            // If any two labels match, every label gets a suffix. Two entries both reading "Model
            // — Electric" would each become that label plus a line with "…" and the last six VIN
            // characters.
            val dupes = resolved.size != resolved.distinct().size
            val labels = list.mapIndexed { i, v ->
                val base = resolved[i]
                if (dupes) "$base\n…${v.vin.takeLast(6)}" else base
            }.toTypedArray()
            // Is -1 when the current VIN is not in the list, so no item is checked and any choice
            // switches.
            val cur = list.indexOfFirst { it.vin == vm.vin }
            AlertDialog.Builder(this)
                .setTitle("Changer de véhicule")
                .setSingleChoiceItems(labels, cur) { dlg, which ->
                    dlg.dismiss()
                    // Picking the vehicle already shown only closes the dialog.
                    if (which != cur) switchTo(list[which])
                }
                .setNegativeButton("Annuler", null)
                .show()
        }
    }

    private fun switchTo(vehicle: StellantisApi.Vehicle) {
        // Built from API fields only; the new instance's onCreate applies any stored name through
        // resolveName.
        val title = VehicleNaming.displayName(vm.session.brandName, vehicle.model, vehicle.brand)
        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra(EXTRA_ID, vehicle.id)
                .putExtra(EXTRA_VIN, vehicle.vin)
                .putExtra(EXTRA_MOTOR, vehicle.motorization)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_PICTURE, vehicle.pictureUrl)
        )
        // Finishing here means Back does not return to the previous vehicle.
        finish()
    }

    // Notifications : message informatif, la fonction n'est pas encore active.
    private fun showNotifications() {
        AlertDialog.Builder(this)
            .setTitle("Notifications")
            .setMessage(
                "Aucune notification.\n\n" +
                "Les alertes véhicule, les mises à jour et les erreurs apparaîtront ici. " +
                "Cette fonction n'est pas encore active."
            )
            .setPositiveButton("Fermer", null)
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Paired with the removal in onPause, so at most one callback is pending.
        handler.postDelayed(autoRefresh, AUTO_REFRESH_MS)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(autoRefresh)
    }
}
