/*
 * Home screen for one vehicle, fed by the activity-scoped VehicleViewModel: the name, photo, a
 * status summary, the energy level(s), the mileage and the outside temperature. onViewCreated sets
 * up pull-to-refresh, binds the title, starts the photo load and subscribes four LiveData streams
 * that all go through scheduleRender. scheduleRender merges bursts of updates into one posted
 * render pass, using the renderPending flag. render reads the untyped key/value map vm.values and
 * rewrites every widget on each pass, so no per-widget state is kept between passes.
 */
package com.poc.stellantis.ui.screens

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.poc.stellantis.R
import com.poc.stellantis.core.store.ImageStore
import com.poc.stellantis.sensors.VehicleSensors
import com.poc.stellantis.ui.VehicleViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Écran d'accueil : statut véhicule, énergie (+ second bloc carburant pour un hybride), kilométrage, température. */
class HomeFragment : Fragment() {

    /**
     * activityViewModels returns the instance scoped to the hosting activity, so this screen
     * shares loading state, values and errors with the activity's other fragments.
     */
    private val vm: VehicleViewModel by activityViewModels()

    /** Coalescing : plusieurs facettes invalidées en rafale sont regroupées en une seule passe
     *  au frame suivant au lieu de reconstruire l'écran N fois. */
    private var renderPending = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipe)
        // The spinner is only cleared here, once loading becomes false. SwipeRefreshLayout shows
        // it by itself when the user pulls.
        swipe.setOnRefreshListener { vm.refresh() }
        vm.loading.observe(viewLifecycleOwner) { if (!it) swipe.isRefreshing = false }

        // Nom du véhicule.
        val txtVehicle = view.findViewById<TextView>(R.id.txtVehicle)
        vm.titleLive.observe(viewLifecycleOwner) { txtVehicle.text = it }

        // Photo du véhicule, via ImageStore.
        val img = view.findViewById<ImageView>(R.id.imgVehicle)
        loadPicture(img)

        // Plusieurs facettes peuvent être invalidées en rafale ; regroupées en
        // UNE reconstruction au frame suivant au lieu de N.
        vm.snapshot.observe(viewLifecycleOwner) { scheduleRender(view) }
        vm.error.observe(viewLifecycleOwner) { scheduleRender(view) }
        vm.lastUpdate.observe(viewLifecycleOwner) { scheduleRender(view) }
        vm.showingCached.observe(viewLifecycleOwner) { scheduleRender(view) }

        // This first synchronous pass fills the screen before any observer delivers, which only
        // happens once the view lifecycle is started.
        render(view)
    }

    /**
     * The first call sets the flag and posts one render. Later calls return until that render
     * runs. The flag is cleared before render, so a change that arrives during the pass schedules
     * another one. Example: snapshot, error and lastUpdate all firing in the same frame give a
     * single render.
     */
    private fun scheduleRender(view: View) {
        if (renderPending) return
        renderPending = true
        view.post { renderPending = false; render(view) }
    }

    /**
     * Hybrids count as electric, so the main block shows the battery. Any other value falls
     * through to fuel.
     */
    private fun isElectric(): Boolean = when (vm.motorization) {
        "Electric", "Hybrid" -> true
        else -> false
    }

    private fun render(view: View) {
        if (!isAdded) return // Fragment détachée (navigation) : éviter requireContext/getColor en crash
        val v = vm.values

        // "Dernière mise à jour" + état de confiance des données.
        val ts = vm.lastUpdate.value ?: 0L
        val cached = vm.showingCached.value == true
        val txtUpdated = view.findViewById<TextView>(R.id.txtUpdated)
        // A missing or zero timestamp shows a dash. Cached data gets the offline prefix before the
        // time.
        txtUpdated.text = when {
            ts == 0L -> "—"
            cached -> "Hors ligne · ${humanTime(ts)}"
            else -> humanTime(ts)
        }

        // Synthèse au format « Statut + Description ».
        // Un signal libellé par catégorie (portes, ouvrants, lumières, énergie) — jamais de doublon.
        val reasons = ArrayList<String>()
        // Only a Boolean true counts. A missing or non-Boolean value adds nothing.
        if ((v["doors_on"] as? Boolean) == true) reasons.add("portes déverrouillées")

        // Ouvrants non masqués par l'utilisateur et non fermés.
        val hidden = vm.prefs.hidden(vm.vin)
        // Hidden entries are stored as "opening.<id>". A missing state value counts as open,
        // because the nullable equals returns false for null. Example: ids [a, b], hidden
        // {"opening.b"}, opening.a = "Open" gives one label with the singular "ouvert".
        @Suppress("UNCHECKED_CAST")
        val openings = ((v["openings_ids"] as? List<String>) ?: emptyList())
            .filter { !hidden.contains("opening.$it") }
            .filter { !(v["opening.$it"] as? String).equals("Closed", ignoreCase = true) }
            .map { VehicleSensors.openingLabel(it) }
        if (openings.isNotEmpty()) {
            reasons.add(openings.joinToString(", ") + if (openings.size == 1) " ouvert" else " ouverts")
        }

        // A count stored as another numeric type, such as Long, fails the Int cast and is treated
        // as 0.
        val fog = ((v["fog_count"] as? Int) ?: 0).takeIf { it > 0 }
        if (fog != null) reasons.add(if (fog == 1) "antibrouillard allumé" else "antibrouillards allumés")

        // Niveau bas : le plus haut des niveaux connus (batterie, carburant) est sous 15 %.
        val levels = listOfNotNull(num(v, "battery"), num(v, "fuel"))
        // Example: battery 10 and fuel 40 give a max of 40, so no warning. Battery 10 alone is
        // flagged.
        if (levels.isNotEmpty() && levels.max() <= 15.0) reasons.add("niveau bas")

        // An error takes priority over every reason. Only the check icon gets green. The bell is
        // always amber.
        val (statusResId, statusLine) = when {
            vm.error.value != null -> R.drawable.ic_bell to "Données indisponibles"
            reasons.isEmpty() -> R.drawable.ic_check to "Tout est OK"
            else -> R.drawable.ic_bell to "À vérifier : ${reasons.joinToString(", ")}"
        }
        view.findViewById<ImageView>(R.id.imgStatus).apply {
            setImageResource(statusResId)
            imageTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), if (statusResId == R.drawable.ic_check) R.color.green else R.color.amber))
        }
        view.findViewById<TextView>(R.id.txtStatus).text = statusLine

        // Bloc énergie : batterie (BEV/hybride) ou carburant (thermique).
        val elec = isElectric()
        val energyLabel = view.findViewById<TextView>(R.id.txtEnergyLabel)
        val energyIcon = view.findViewById<ImageView>(R.id.imgEnergy)
        val energyValue = view.findViewById<TextView>(R.id.txtEnergyValue)
        val energyRange = view.findViewById<TextView>(R.id.txtEnergyRange)
        val energyBar = view.findViewById<ProgressBar>(R.id.barEnergy)

        energyLabel.text = if (elec) "Niveau de batterie" else "Niveau de carburant"
        energyIcon.setImageResource(if (elec) R.drawable.ic_battery else R.drawable.ic_fuel)
        energyIcon.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(requireContext(), if (elec) R.color.green else R.color.amber)
        )

        // toInt truncates, so 87.9 displays and fills the bar as 87. A missing value shows a dash
        // and an empty bar.
        val pct = (if (elec) num(v, "battery") else num(v, "fuel"))
        energyValue.text = if (pct != null) "${pct.toInt()} %" else "—"
        energyBar.progress = pct?.toInt() ?: 0

        // The range key follows the same electric/fuel choice as the main block.
        val autonomyKey = if (elec) "autonomy" else "fuel_autonomy"
        val autonomy = num(v, autonomyKey)
        energyRange.text = if (autonomy != null) "${autonomy.toInt()} km d'autonomie" else "Autonomie non disponible"

        // Hybride : SECOND bloc Carburant dédié, seulement si hybride.
        val isHybrid = vm.motorization == "Hybrid"
        val fuelPct = num(v, "fuel")
        // The second block always shows fuel, while the main block shows the battery for a hybrid.
        // showSecond guarantees fuelPct is non-null inside the branch.
        val showSecond = isHybrid && fuelPct != null
        view.findViewById<View>(R.id.blockSecondEnergy).visibility = if (showSecond) View.VISIBLE else View.GONE
        if (showSecond) {
            view.findViewById<TextView>(R.id.txtEnergyLabel2).text = "Niveau de carburant"
            view.findViewById<TextView>(R.id.txtEnergyValue2).text = "${fuelPct!!.toInt()} %"
            view.findViewById<ProgressBar>(R.id.barEnergy2).progress = fuelPct.toInt()
            val fuelRange = num(v, "fuel_autonomy")
            view.findViewById<TextView>(R.id.txtEnergyRange2).text =
                if (fuelRange != null) "${fuelRange.toInt()} km d'autonomie" else "Autonomie non disponible"
        }

        // Kilométrage total.
        val mil = num(v, "mileage")
        view.findViewById<TextView>(R.id.txtMileage).text = if (mil != null) "${mil.toInt()} km" else "—"

        // Température extérieure.
        val temp = num(v, "temperature")
        view.findViewById<TextView>(R.id.txtOutsideTemp).text = if (temp != null) "${trim(temp)} °C" else "—"
    }

    /**
     * Accepts numbers or numeric strings: 12 gives 12.0, "12.5" gives 12.5, and "abc", null or
     * other types give null.
     */
    private fun num(values: Map<String, Any?>, key: String): Double? =
        when (val x = values[key]) {
            is Number -> x.toDouble()
            is String -> x.toDoubleOrNull()
            else -> null
        }

    /**
     * Whole values drop decimals (21.0 gives "21"). Others get one decimal with a French comma
     * (21.46 gives "21,5").
     */
    private fun trim(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else String.format(Locale.FRANCE, "%.1f", v)

    /**
     * Both the Calendar comparison and the formatting use the device's default time zone. A time
     * today gives "Aujourd'hui à 14:05". Any other day gives "03/07 à 14:05", without the year.
     */
    private fun humanTime(millis: Long): String {
        val cal = Calendar.getInstance().apply { timeInMillis = millis }
        val today = Calendar.getInstance()
        val time = SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(millis))
        return if (cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) &&
            cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)
        ) "Aujourd'hui à $time"
        else SimpleDateFormat("dd/MM 'à' HH:mm", Locale.FRANCE).format(Date(millis))
    }

    /** Charge la photo du véhicule via [ImageStore]. */
    private fun loadPicture(target: ImageView) {
        // A null or blank URL leaves the layout's default image.
        val url = vm.pictureUrl?.takeIf { it.isNotBlank() } ?: return
        ImageStore.peek(url)?.let { target.setImageBitmap(it); return } // déjà disponible → affichage direct, sans coroutine
        // The VIN, customer id and application context are captured on the main thread before the
        // coroutine starts. The later check compares against the VIN at request time.
        val vin = vm.vin
        val customerId = vm.session.customerId
        val app = requireContext().applicationContext
        // The view-lifecycle scope cancels the load when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) { ImageStore.load(app, customerId, vin, url) } ?: return@launch
            // The bitmap is dropped if the fragment is detached or the selected vehicle changed
            // while it was loading.
            if (isAdded && vm.vin == vin) target.setImageBitmap(bmp)
        }
    }
}
