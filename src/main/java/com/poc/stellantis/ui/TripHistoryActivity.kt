/*
 * Shows a vehicle's stored trips in a scrolling list. onCreate reads the VIN from the launching
 * intent and attaches the adapter to an empty list. It then loads trips from HistoryDb on the IO
 * dispatcher and copies them into the trips field that the adapter reads. Each row is built in
 * onBindViewHolder by the formatting helpers, which turn epoch milliseconds, seconds and raw JSON
 * values into French-locale text. Tapping a row that has coordinates opens them in a map app.
 */
package com.poc.stellantis.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.poc.stellantis.R
import com.poc.stellantis.core.store.HistoryDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Historique des trajets d'un véhicule, relu depuis la base locale : l'API ne renvoyant
 * que les trajets des dernières 24 h, l'historique se construit au fil des ouvertures de l'app.
 *
 * Les coordonnées de départ/arrivée servent à ouvrir le trajet dans la carte.
 */
class TripHistoryActivity : AppCompatActivity() {

    /**
     * EXTRA_VIN and EXTRA_TITLE are the intent keys a caller sets; MS_TO_KMH scales a speed in
     * metres per second to km/h.
     */
    companion object {
        const val EXTRA_VIN = "vin"
        const val EXTRA_TITLE = "title"
        private const val MS_TO_KMH = 3.6
    }

    private lateinit var vin: String
    /**
     * Backing list read directly by the adapter; it is cleared and refilled in one step after the
     * load returns.
     */
    private val trips = mutableListOf<HistoryDb.Trip>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_history)

        // A missing extra becomes an empty string, which is still passed to the query.
        vin = intent.getStringExtra(EXTRA_VIN).orEmpty()

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = "Historique des trajets"
            subtitle = intent.getStringExtra(EXTRA_TITLE)
            setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationOnClickListener { finish() }

        val list = findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = Adapter()

        // lifecycleScope runs on the main thread, so only the query moves to IO; the list and
        // views are updated back on the main thread, and the job ends with the activity's
        // lifecycle.
        lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                HistoryDb.get(this@TripHistoryActivity).trips(vin, 500)
            }
            trips.clear()
            trips += loaded
            list.adapter?.notifyDataSetChanged()
            // The empty-state text is visible only when the load returned no trips.
            findViewById<TextView>(R.id.txtEmpty).apply {
                visibility = if (trips.isEmpty()) View.VISIBLE else View.GONE
                text = "Aucun trajet mémorisé pour ce véhicule.\n\n" +
                    "L'API ne renvoie que les trajets des dernières 24 h : " +
                    "l'historique se construit au fil des ouvertures de l'application."
            }
        }
    }

    private fun dayLabel(millis: Long): String {
        // Non-positive timestamps get a placeholder instead of being formatted as the 1970 epoch.
        if (millis <= 0L) return "Date inconnue"
        val date = SimpleDateFormat("EEEE d MMMM yyyy", Locale.FRANCE).format(Date(millis))
        // French weekday names come out in lower case, so only the first letter is capitalised.
        return date.replaceFirstChar { it.uppercase() }
    }

    private fun hourRange(start: Long, stop: Long): String {
        val fmt = SimpleDateFormat("HH:mm", Locale.FRANCE)
        // A stop time is shown only alongside a start time; with no start the range is empty even
        // if a stop is set.
        return when {
            start > 0L && stop > 0L -> "${fmt.format(Date(start))} → ${fmt.format(Date(stop))}"
            start > 0L -> fmt.format(Date(start))
            else -> ""
        }
    }

    private fun duration(seconds: Long): String {
        if (seconds <= 0L) return ""
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        // For example, 3725 s gives h=1 and m=2, so "1 h 02"; 300 s gives "5 min"; anything under
        // 60 s gives "0 min".
        return if (h > 0) "$h h ${"%02d".format(Locale.FRANCE, m)}" else "$m min"
    }

    /**
     * Uses a French decimal comma and drops an all-zero fraction: 12.0 at one decimal becomes
     * "12,0" and then "12", 2.0 at two decimals becomes "2,00" and then "2", while 1.5 stays
     * "1,50".
     */
    private fun number(v: Double, decimals: Int): String =
        "%.${decimals}f".format(Locale.FRANCE, v).removeSuffix(",0").removeSuffix(",00")

    /** Consommations du trajet, extraites du JSON. */
    private fun consumptions(trip: HistoryDb.Trip): List<String> {
        val arr = trip.payload.optJSONArray("energyConsumptions") ?: return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            val electric = e.optString("type") == "Electric"
            // Electric values are divided by 1000 and all others by 100, so a raw 1500 electric
            // value shows "1,50 kWh élec." and a raw 250 shows "2,50 L carb."; entries with no
            // number or a non-positive result are skipped.
            val divisor = if (electric) 1000.0 else 100.0
            val unit = if (electric) "kWh" else "L"
            val label = if (electric) "élec." else "carb."
            val raw = e.optDouble("consumption", Double.NaN)
            if (raw.isNaN()) continue
            val value = raw / divisor
            if (value > 0) out += "${number(value, 2)} $unit $label"
        }
        return out
    }

    private fun openMap(trip: HistoryDb.Trip) {
        // Stop coordinates are preferred, with start coordinates used when a stop value is null;
        // if neither exists, nothing opens.
        val lat = trip.stopLat ?: trip.startLat ?: return
        val lon = trip.stopLon ?: trip.startLon ?: return
        try {
            // The geo URI centres the map on the point, and its q parameter asks for a marker
            // there.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lon?q=$lat,$lon")))
        } catch (_: Exception) {
            // Aucune app cartographique installée.
        }
    }

    private inner class Adapter : RecyclerView.Adapter<Adapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val day: TextView = v.findViewById(R.id.txtDay)
            val hours: TextView = v.findViewById(R.id.txtHours)
            val distance: TextView = v.findViewById(R.id.txtDistance)
            val details: TextView = v.findViewById(R.id.txtDetails)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_trip, parent, false))

        override fun getItemCount() = trips.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val t = trips[position]
            holder.day.text = dayLabel(t.startedAt)
            holder.hours.text = hourRange(t.startedAt, t.stoppedAt)
            // A zero distance shows a dash rather than "0 km".
            holder.distance.text = if (t.distanceKm > 0) "${number(t.distanceKm, 1)} km" else "—"

            // Details are joined in a fixed order: duration, speeds, consumptions, start mileage,
            // then an in-progress flag. The line is hidden when none of them applies.
            val parts = mutableListOf<String>()
            duration(t.durationSeconds).takeIf { it.isNotEmpty() }?.let { parts += it }
            t.avgSpeed?.takeIf { it > 0 }?.let { parts += "${number(it * MS_TO_KMH, 0)} km/h moy." }
            t.maxSpeed?.takeIf { it > 0 }?.let { parts += "${number(it, 0)} km/h max" }
            parts += consumptions(t)
            t.startMileage?.takeIf { it > 0 }?.let { parts += "départ à ${number(it, 0)} km" }
            if (!t.done) parts += "trajet en cours"
            holder.details.text = parts.joinToString(" · ")
            holder.details.visibility = if (parts.isEmpty()) View.GONE else View.VISIBLE

            // Rows are recycled, so clickability and the listener are reset on every bind; this
            // test uses the same latitude fallback as openMap.
            val hasCoords = (t.stopLat ?: t.startLat) != null
            holder.itemView.isClickable = hasCoords
            holder.itemView.setOnClickListener { if (hasCoords) openMap(t) }
        }
    }
}
