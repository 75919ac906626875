/*
 * Shows the vehicle's last known position from the activity-scoped view model and hands it to an
 * external map app. The screen re-renders on every snapshot change and once right after setup, and
 * each render reads latitude, longitude and moving_on from vm.values. position() feeds both the
 * label and the route action. The route button and the map card both launch a geo: intent, and the
 * trips button opens TripHistoryActivity with the vehicle's vin and title.
 */
package com.poc.stellantis.ui.screens

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.android.material.button.MaterialButton
import com.poc.stellantis.R
import com.poc.stellantis.ui.TripHistoryActivity
import com.poc.stellantis.ui.VehicleViewModel
import java.util.Locale

/** Carte : localisation du véhicule + lancement de l'app de cartographie. */
class MapFragment : Fragment() {
    private val vm: VehicleViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_map, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val txtVehicle = view.findViewById<TextView>(R.id.txtVehicle)
        vm.titleLive.observe(viewLifecycleOwner) { txtVehicle.text = it }
        vm.snapshot.observe(viewLifecycleOwner) { render(view) }
        // Renders once straight away so the labels and button state are set even before snapshot
        // delivers a value.
        render(view)

        view.findViewById<MaterialButton>(R.id.btnRoute).setOnClickListener { openMaps() }
        view.findViewById<View>(R.id.cardMap).setOnClickListener { openMaps() }
        view.findViewById<MaterialButton>(R.id.btnTrips).setOnClickListener {   // → historique des trajets
            startActivity(Intent(requireContext(), TripHistoryActivity::class.java)
                .putExtra(TripHistoryActivity.EXTRA_VIN, vm.vin)
                .putExtra(TripHistoryActivity.EXTRA_TITLE, vm.title))
        }
    }

    private fun position(): Pair<Double, Double>? {
        // Any Number type is accepted; a missing or non-numeric value returns null, so both
        // coordinates must be present.
        val lat = (vm.values["latitude"] as? Number)?.toDouble() ?: return null
        val lon = (vm.values["longitude"] as? Number)?.toDouble() ?: return null
        return lat to lon
    }

    private fun render(view: View) {
        if (!isAdded) return
        val pos = position()
        // Only a Boolean true counts as moving; null or any other type is treated as parked.
        val moving = vm.values["moving_on"] as? Boolean == true
        view.findViewById<View>(R.id.txtNoPosition).visibility = if (pos == null) View.VISIBLE else View.GONE
        // A missing position wins over moving; e.g. lat 48.8566, lon 2.3522, not moving gives
        // "Stationnée · 48.85660, 2.35220". Locale.US keeps the dot as the decimal separator.
        view.findViewById<TextView>(R.id.txtPlace).text = when {
            pos == null -> "Position non disponible"
            moving -> "En déplacement"
            else -> String.format(Locale.US, "Stationnée · %.5f, %.5f", pos.first, pos.second)
        }
        // The card click is not disabled, so openMaps must still guard against a missing position
        // itself.
        view.findViewById<MaterialButton>(R.id.btnRoute).isEnabled = pos != null
    }

    private fun openMaps() {
        // Does nothing when there is no position.
        val (lat, lon) = position() ?: return
        // Requête geo: ouverte par l'application de cartographie disponible.
        val uri = Uri.parse("geo:$lat,$lon?q=$lat,$lon(${vm.title})")
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            vm.notify("Aucune application de cartographie disponible")
        }
    }
}
