/*
 * Shows the signed-in account's vehicles, taking the list from a local cache first and then from
 * the network, and opens a detail screen when a row is tapped. onCreate builds the API client, the
 * session and the account-scoped name and cache stores, attaches the adapter, then starts load.
 * Each list that load gets goes through publish into the shared vehicles field, which the adapter
 * reads, and into VehicleRepository. The menu reruns load or logs out, and both logout and an
 * accepted re-authentication prompt return to SetupActivity and finish this screen.
 */
package com.poc.stellantis.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.poc.stellantis.R
import com.poc.stellantis.core.Session
import com.poc.stellantis.core.VehicleNaming
import com.poc.stellantis.core.VehicleRepository
import com.poc.stellantis.core.store.VehicleCache
import com.poc.stellantis.core.store.VehiclePrefs
import com.poc.stellantis.net.Http
import com.poc.stellantis.net.StellantisApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VehiclesActivity : AppCompatActivity() {

    private lateinit var api: StellantisApi
    private lateinit var session: Session
    internal lateinit var names: VehiclePrefs
    internal lateinit var cache: VehicleCache

    private lateinit var progress: ProgressBar
    private lateinit var txtStatus: TextView
    private lateinit var list: RecyclerView

    /**
     * Backing list for the adapter, changed only in publish. Its size also chooses the offline
     * message when the network call fails.
     */
    private val vehicles = ArrayList<StellantisApi.Vehicle>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicles)
        api = StellantisApi(this)
        session = Session(this)
        // Noms et cache indexés par compte.
        names = VehiclePrefs(this, session.customerId)
        cache = VehicleCache(this, session.customerId)
        progress = findViewById(R.id.progress)
        txtStatus = findViewById(R.id.txtStatus)
        list = findViewById(R.id.list)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.title_vehicles)
        // Sous-titre : marque et pays du compte connecté.
        supportActionBar?.subtitle =
            "${VehicleNaming.brandLabel(session.brandName)} · ${session.countryCode}"

        list.layoutManager = LinearLayoutManager(this)
        // The adapter is attached before load runs, so publish always has an adapter to notify.
        list.adapter = Adapter()

        load()
    }

    /**
     * Charge la liste : le cache d'abord, puis le réseau.
     */
    private fun load() {
        progress.visibility = View.VISIBLE
        txtStatus.text = "Chargement des véhicules…"
        // The coroutine is tied to the activity's lifecycle. The status and progress views are
        // only touched outside the IO blocks.
        lifecycleScope.launch {
            // 1) Cache d'abord : affichage immédiat si on connaît déjà la liste.
            val cached = withContext(Dispatchers.IO) { cache.loadVehicleList() }
            // An empty cache publishes nothing, so the loading message stays until the network
            // answers or fails.
            if (cached.isNotEmpty()) {
                publish(cached)
                txtStatus.text = "${cached.size} véhicule(s)."
            }
            try {
                // 2) Réseau.
                val fresh = api.getVehicles()
                // The list is saved and legacy names are migrated before publish. Rows bound after
                // that already read the migrated names.
                withContext(Dispatchers.IO) {
                    cache.saveVehicleList(fresh)
                    // Migration des noms hérités vers les VIN connus.
                    names.migrateLegacy(fresh.map { it.vin })
                }
                publish(fresh)
                txtStatus.text =
                    if (fresh.isEmpty()) "Aucun véhicule connecté sur ce compte."
                    else "${fresh.size} véhicule(s). Touchez une ligne pour voir les données."
            } catch (e: Http.AuthFailedException) {
                txtStatus.text = "Session expirée."
                promptReauth(e.message)
            } catch (e: Http.RateLimitException) {
                // Rounds the wait up to whole minutes: 61 s gives (61+59)/60 = 2, 60 s gives 1,
                // and 0 s gives 0.
                txtStatus.text = "Quota d'appels atteint. Réessayez dans ${(e.retryAfterSeconds + 59) / 60} min."
            } catch (e: Exception) {
                // A non-empty list here comes from the cached list or an earlier load, and it
                // stays on screen.
                txtStatus.text = if (vehicles.isNotEmpty())
                    "${vehicles.size} véhicule(s) — hors ligne, liste mémorisée."
                else "Erreur : ${e.message}"
            } finally {
                // Runs on every path, including the auth and rate-limit cases, so the spinner
                // never stays visible.
                progress.visibility = View.GONE
            }
        }
    }

    private fun publish(v: List<StellantisApi.Vehicle>) {
        // Liste identique → pas de ré-affichage.
        if (v == vehicles) return
        vehicles.clear(); vehicles.addAll(v)
        VehicleRepository.update(v)
        // The whole list is redrawn, because old and new lists are not diffed.
        list.adapter?.notifyDataSetChanged()
    }

    /** Échec d'authentification → retour propre à l'écran de connexion. */
    private fun promptReauth(message: String?) {
        AlertDialog.Builder(this)
            .setTitle("Ré-authentification requise")
            .setMessage(message ?: "Le jeton n'est plus valide.")
            .setPositiveButton("Se reconnecter") { _, _ ->
                session.clearTokens()
                startActivity(Intent(this, SetupActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                finish()
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item ids 1 and 2 are matched in onOptionsItemSelected, so both places must change
        // together.
        menu.add(0, 1, 0, R.string.action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 2, 1, R.string.action_logout).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // A refresh reruns the whole sequence, cache first and then network.
        1 -> { load(); true }
        2 -> { logout(); true }
        else -> true
    }

    /**
     * Déconnexion : si l'accès n'a pas pu être révoqué auprès de la marque,
     * l'utilisateur en est averti, puis retour à l'écran de connexion.
     */
    private fun logout() {
        progress.visibility = View.VISIBLE
        txtStatus.text = "Déconnexion…"
        lifecycleScope.launch {
            // Navigation happens whether or not revocation succeeded. The result only decides
            // whether the warning toast is shown.
            val revoked = api.logout()
            if (!revoked) {
                // The application context is used because the activity finishes right after the
                // toast is shown.
                Toast.makeText(
                    applicationContext,
                    "Déconnecté de cet appareil. L'accès n'a pas pu être révoqué" +
                        " auprès de la marque : refaites-le une fois en ligne.",
                    Toast.LENGTH_LONG,
                ).show()
            }
            startActivity(Intent(this@VehiclesActivity, SetupActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
    }

    private inner class Adapter : RecyclerView.Adapter<Adapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val vin: TextView = v.findViewById(R.id.txtVin)
            val id: TextView = v.findViewById(R.id.txtId)
            val motor: TextView = v.findViewById(R.id.txtMotorization)
        }
        override fun getItemCount() = vehicles.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_vehicle, parent, false))
        override fun onBindViewHolder(h: VH, position: Int) {
            val v = vehicles[position]
            // Nom par défaut tiré de la marque et du modèle ; reprend le nom
            // choisi localement s'il existe.
            val default = VehicleNaming.displayName(session.brandName, v.model, v.brand)
            // The locally chosen name is looked up by VIN, so it belongs to the account's store
            // opened in onCreate.
            val name = names.resolveName(v.vin, default)
            // The resolved name goes into the txtVin view, and the same value is passed below as
            // the detail screen's title.
            h.vin.text = name
            h.motor.text = VehicleNaming.motorizationLabel(v.motorization)
            // The listener captures this row's vehicle and name at bind time. Rebinding a recycled
            // holder replaces it.
            h.itemView.setOnClickListener {
                startActivity(Intent(this@VehiclesActivity, MainActivity::class.java)
                    .putExtra(MainActivity.EXTRA_ID, v.id)
                    .putExtra(MainActivity.EXTRA_VIN, v.vin)
                    .putExtra(MainActivity.EXTRA_MOTOR, v.motorization)
                    .putExtra(MainActivity.EXTRA_TITLE, name)
                    .putExtra(MainActivity.EXTRA_PICTURE, v.pictureUrl))
            }
        }
    }
}
