/*
 * Lists the sensor keys that VehiclePrefs reports as hidden for one VIN and lets the user restore
 * one of them or all of them. onCreate builds the prefs from the Session customer id, reads the
 * VIN extra, wires up the toolbar, list and button, and then calls reload. Every change to the
 * prefs is followed by reload, which refills the keys list that Adapter reads and updates the
 * intro text and button visibility.
 */
package com.poc.stellantis.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.poc.stellantis.R
import com.poc.stellantis.core.Session
import com.poc.stellantis.core.store.VehiclePrefs
import com.poc.stellantis.sensors.SensorCatalog

/**
 * Page « Capteurs masqués » d'un véhicule : liste les capteurs que l'utilisateur
 * a masqués via l'appui long sur un capteur (onglet Données). On peut réafficher
 * chacun ou tout réafficher. Reçoit [EXTRA_VIN] et [EXTRA_TITLE] (sous-titre de la barre).
 */
class HiddenSensorsActivity : AppCompatActivity() {

    private lateinit var prefs: VehiclePrefs
    private lateinit var vin: String
    /**
     * Backing list shared with Adapter and changed only in reload, so the item count and bindings
     * always match the latest prefs read.
     */
    private val keys = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hidden_sensors)
        prefs = VehiclePrefs(this, Session(this).customerId)
        // A missing VIN extra becomes an empty string, and the prefs are then queried with that
        // value.
        vin = intent.getStringExtra(EXTRA_VIN).orEmpty()

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Capteurs masqués"
        supportActionBar?.subtitle = intent.getStringExtra(EXTRA_TITLE)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        val list = findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = Adapter()
        findViewById<MaterialButton>(R.id.btnShowAll).setOnClickListener {
            // Restores every hidden sensor for this VIN, then rebuilds the screen from the prefs.
            prefs.showAll(vin)
            reload()
        }

        reload()
    }

    private fun reload() {
        keys.clear()
        // Sorting by display label rather than by raw key makes the list order match what the user
        // reads.
        keys.addAll(prefs.hidden(vin).sortedBy { SensorCatalog.labelFor(it) })
        // The whole list is replaced, so the adapter is told that all of its data changed.
        findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()
        findViewById<TextView>(R.id.txtIntro).text =
            if (keys.isEmpty())
                "Aucun capteur masqué pour ce véhicule.\n\nDans l'onglet Données, un appui long sur un capteur le masque."
            else
                "${keys.size} capteur(s) masqué(s) pour ce véhicule. Ce réglage n'affecte pas vos autres véhicules."
        // Hides the restore-all button when there is nothing to restore.
        findViewById<MaterialButton>(R.id.btnShowAll).visibility =
            if (keys.isEmpty()) View.GONE else View.VISIBLE
    }

    private inner class Adapter : RecyclerView.Adapter<Adapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val label: TextView = v.findViewById(R.id.txtLabel)
            val restore: MaterialButton = v.findViewById(R.id.btnRestore)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_hidden_sensor, parent, false))

        override fun getItemCount() = keys.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val key = keys[position]
            holder.label.text = SensorCatalog.labelFor(key)
            // The listener is set again on each bind and captures that row's key. Because reload
            // rebuilds every row, a removed row never keeps a stale key.
            holder.restore.setOnClickListener {
                prefs.show(vin, key)
                reload()
            }
        }
    }

    /**
     * Intent extra keys that callers use to pass the VIN and the toolbar subtitle.
     */
    companion object {
        const val EXTRA_VIN = "vin"
        const val EXTRA_TITLE = "title"
    }
}
