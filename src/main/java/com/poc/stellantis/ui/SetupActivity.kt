/*
 * Shows the account setup screen, unless a first launch with an authenticated Session can go
 * straight to the vehicle page from cached data with no network. On the form, the brand spinner
 * drives the country spinner. Each brand change rebuilds the country list from BrandCatalog.
 * Session holds the brand and country that both spinners read back, and these are written only
 * when the connect button is pressed.
 */
package com.poc.stellantis.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.appbar.MaterialToolbar
import com.poc.stellantis.R
import com.poc.stellantis.core.BrandCatalog
import com.poc.stellantis.core.Session
import com.poc.stellantis.core.VehicleNaming
import com.poc.stellantis.core.store.AccountPrefs
import com.poc.stellantis.core.store.VehicleCache
import com.poc.stellantis.core.store.VehiclePrefs

class SetupActivity : AppCompatActivity() {
    companion object {
        private const val DEFAULT_COUNTRY = "FR"
    }

    private lateinit var session: Session
    private lateinit var spinnerBrand: Spinner
    private lateinit var spinnerCountry: Spinner
    private lateinit var txtStatus: TextView
    /**
     * Indexed in step with the brand spinner's positions: position i stands for brandKeys[i],
     * while the spinner only shows the derived labels.
     */
    private var brandKeys: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = Session(this)

        // Démarrage « déjà connecté » : charger le véhicule mis en cache et
        // atterrir directement sur la page véhicule. (Pas à la rotation.)
        if (savedInstanceState == null &&
            session.isAuthenticated &&
            resumeSession()
        ) return

        setContentView(R.layout.activity_setup)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.app_name)
        supportActionBar?.subtitle = "Configuration du compte"

        spinnerBrand = findViewById(R.id.spinnerBrand)
        spinnerCountry = findViewById(R.id.spinnerCountry)
        txtStatus = findViewById(R.id.txtStatus)

        // Filled before the adapter and listener are set, because onItemSelected indexes this list
        // by spinner position.
        brandKeys = BrandCatalog.brands(this).keys.toList()
        val brandLabels = brandKeys.map { VehicleNaming.brandLabel(it) }
        spinnerBrand.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, brandLabels
        )
        spinnerBrand.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Fires when the spinner sets its first selection or is moved by setSelection, so
                // the country list follows the current brand.
                populateCountries(brandKeys[pos])
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Restaure la sélection précédente
        session.brandName?.let { saved ->
            val idx = brandKeys.indexOf(saved)
            // A saved brand missing from the catalog gives -1, so the spinner stays on its first
            // brand.
            if (idx >= 0) spinnerBrand.setSelection(idx)
        }

        findViewById<Button>(R.id.btnConnect).setOnClickListener {
            // The current choice goes into Session just before LoginActivity starts.
            persistSelection()
            startActivity(Intent(this, LoginActivity::class.java))
        }

        val btnContinue = findViewById<Button>(R.id.btnContinue)
        // Reached when authenticated only if resumeSession returned false or the activity is being
        // recreated, for example after a rotation.
        if (session.isAuthenticated) {
            btnContinue.visibility = View.VISIBLE
            btnContinue.setOnClickListener {
                startActivity(Intent(this, VehiclesActivity::class.java))
            }
            txtStatus.text = "Vous êtes déjà connecté."
        }
    }

    /**
     * Atterrissage instantané sur la page véhicule à partir du dernier véhicule
     * mis en cache. Ne touche pas au réseau. Renvoie false si aucun véhicule
     * n'est encore en cache → affichage du formulaire de connexion.
     */
    private fun resumeSession(): Boolean {
        val id = session.customerId
        // Le VIN du dernier véhicule sert à retrouver le véhicule mis en cache.
        val vin = AccountPrefs(this, id).lastVehicleVin() ?: return false
        val v = VehicleCache(this, id).loadVehicle(vin) ?: return false
        val brandName = session.brandName
        val displayName = VehicleNaming.displayName(brandName, v.model, v.brand)
        val title = VehiclePrefs(this, id).resolveName(vin, displayName)
        startActivity(Intent(this, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_ID, v.id)
            .putExtra(MainActivity.EXTRA_VIN, v.vin)
            .putExtra(MainActivity.EXTRA_MOTOR, v.motorization)
            .putExtra(MainActivity.EXTRA_TITLE, title)
            .putExtra(MainActivity.EXTRA_PICTURE, v.pictureUrl))
        // Finishing keeps Back from returning here, and the zero transition right after it avoids
        // a visible flash of this screen.
        finish()
        overridePendingTransition(0, 0) // pas d'animation : bascule instantanée
        return true
    }

    private fun populateCountries(brandName: String) {
        val cfg = BrandCatalog.brand(this, brandName)
        // An unknown brand gives an empty list, so the country spinner is empty.
        val codes = cfg?.countries?.keys?.toList().orEmpty()
        spinnerCountry.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, codes
        )
        // The saved country is reused only for its own brand. For example, with saved brand A and
        // country IT, picking brand B falls back to FR if B lists it. Otherwise the first code
        // stays selected.
        val saved = session.countryCode?.takeIf { session.brandName == brandName }
        codes.indexOf(saved ?: DEFAULT_COUNTRY).takeIf { it >= 0 }?.let { spinnerCountry.setSelection(it) }
    }

    /**
     * With no selection the position is -1, so getOrNull returns null rather than throwing.
     */
    private fun currentBrand(): String? = brandKeys.getOrNull(spinnerBrand.selectedItemPosition)
    /**
     * Gives null when the country list is empty, and that null is stored in Session.
     */
    private fun currentCountry(): String? = spinnerCountry.selectedItem as? String

    private fun persistSelection() {
        session.brandName = currentBrand()
        session.countryCode = currentCountry()
    }
}
