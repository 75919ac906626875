/*
 * Shows the current vehicle's sensors in a list split into a state tab and a maintenance tab,
 * grouped under category headers, with long-press hiding and pull-to-refresh. Each refresh goes
 * through render: it takes the view model's snapshot, status, motorization and maintenance data
 * and passes them to SensorCatalog.build. It then keeps the current tab, drops the keys hidden for
 * this VIN, inserts headers and diffs the result against the previous rows. The Adapter reads the
 * shared rows list directly, so rows must only change inside render, next to the diff dispatch.
 * prefs must be set before the first render or tab callback.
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
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.poc.stellantis.R
import com.poc.stellantis.core.store.VehiclePrefs
import com.poc.stellantis.sensors.SensorCatalog
import com.poc.stellantis.ui.VehicleViewModel

/** Onglet Données : capteurs du véhicule (RecyclerView + DiffUtil),
 *  groupés par catégorie avec en-têtes.
 *  - 2 onglets : ÉTAT et ENTRETIEN, l'onglet par défaut est mémorisé par VIN.
 *  - Appui long sur un capteur → confirmation → masquage (récupérable via Plus).
 *  - Pull-to-refresh. */
class DataFragment : Fragment() {

    /**
     * Scoped to the activity, so the same VehicleViewModel instance and its LiveData are shared
     * with the activity.
     */
    private val vm: VehicleViewModel by activityViewModels()
    /** Préférences du véhicule, fournies par le ViewModel. */
    private lateinit var prefs: VehiclePrefs

    /** Lignes affichées : en-tête de catégorie ou capteur. */
    private sealed class Row {
        data class Header(val title: String) : Row()
        data class Sensor(val item: SensorCatalog.Item) : Row()
    }

    /**
     * Backing list read by Adapter; render replaces its whole contents, never individual rows.
     */
    private val rows = ArrayList<Row>()
    private var tab = SensorCatalog.Tab.ETAT

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_data, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        prefs = vm.prefs

        val tabs = view.findViewById<TabLayout>(R.id.tabs)
        tabs.addTab(tabs.newTab().setText("État"))
        tabs.addTab(tabs.newTab().setText("Entretien"))
        // Onglet par défaut mémorisé par VIN : 0 = ÉTAT, 1 = ENTRETIEN.
        // Mis à jour à chaque changement d'onglet.
        val defaultTab = prefs.defaultDataTab(vm.vin).coerceIn(0, 1)
        // Tab position 0 stays selected by default, so only the ENTRETIEN case needs the explicit
        // select below.
        tab = if (defaultTab == 0) SensorCatalog.Tab.ETAT else SensorCatalog.Tab.ENTRETIEN
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(t: TabLayout.Tab) {
                tab = if (t.position == 0) SensorCatalog.Tab.ETAT else SensorCatalog.Tab.ENTRETIEN
                prefs.setDefaultDataTab(vm.vin, t.position)
                render(view)
            }
            override fun onTabReselected(t: TabLayout.Tab) {}
            override fun onTabUnselected(t: TabLayout.Tab) {}
        })
        // Runs after the listener is attached, so selecting tab 1 fires onTabSelected, writes the
        // same preference back and renders once before the adapter exists; that render only fills
        // rows, and the adapter set just below starts with them.
        if (defaultTab == 1) tabs.getTabAt(1)?.select()

        val rv = view.findViewById<RecyclerView>(R.id.list)
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = Adapter()

        // Pull-to-refresh.
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipe)
        swipe.setOnRefreshListener { vm.refresh() }
        // Only clears the spinner when loading turns false; a true value leaves whatever state the
        // user's swipe set.
        vm.loading.observe(viewLifecycleOwner) { if (!it) swipe.isRefreshing = false }

        vm.snapshot.observe(viewLifecycleOwner) { render(view) }
        vm.maintenance.observe(viewLifecycleOwner) { render(view) }

        render(view)
    }

    override fun onResume() {
        super.onResume()
        // Re-renders on every resume, so hidden-sensor changes made while this fragment was not
        // resumed are shown.
        view?.let { render(it) }
    }

    private fun render(view: View) {
        // Guards callbacks such as the snackbar undo that can run after the fragment is detached.
        if (!isAdded) return
        val snap = vm.snapshot.value
        val hidden = prefs.hidden(vm.vin)
        val tabItems: List<SensorCatalog.Item> =
            if (snap == null) emptyList()
            else SensorCatalog.build(snap, vm.status.value, vm.motorization, vm.maintenance.value)
                .filter { it.tab == tab }
        // tabItems is kept unfiltered so the empty message can tell "no data" apart from
        // "everything hidden".
        val items = tabItems.filter { !hidden.contains(it.key) }

        // En-tête à chaque changement de catégorie.
        val newRows = ArrayList<Row>(items.size + 8)
        // Headers are emitted whenever the category changes from the previous item, e.g.
        // categories A, A, B give Header A, S1, S2, Header B, S3; a category that reappears later
        // gets a second header.
        var lastCategory: String? = null
        for (item in items) {
            if (item.category != lastCategory) {
                newRows.add(Row.Header(item.category))
                lastCategory = item.category
            }
            newRows.add(Row.Sensor(item))
        }
        // The diff must be computed before rows is overwritten, and rows must hold the new list
        // before dispatch because the adapter reads it during the update.
        val diff = DiffUtil.calculateDiff(RowDiff(rows, newRows))
        rows.clear(); rows.addAll(newRows)
        // When the adapter is not attached yet, the diff is simply dropped and the adapter later
        // starts from the full rows.
        view.findViewById<RecyclerView>(R.id.list).adapter?.let { diff.dispatchUpdatesTo(it) }

        view.findViewById<TextView>(R.id.txtEmpty).apply {
            if (rows.isEmpty()) {
                visibility = View.VISIBLE
                // Empty rows with a non-empty tabItems means every sensor of this tab is in the
                // hidden set.
                text = if (tabItems.isEmpty()) "Aucune donnée disponible pour ce véhicule."
                       else "Tous les capteurs de cet onglet sont masqués.\nPlus › Capteurs masqués pour les rétablir."
            } else {
                visibility = View.GONE
            }
        }
    }

    /** Appui long → confirmation → masquage (récupérable via Plus › Capteurs masqués). */
    private fun confirmHide(item: SensorCatalog.Item, view: View) {
        AlertDialog.Builder(requireContext())
            .setTitle(item.label)
            .setMessage("Masquer ce capteur ?\n\nIl restera récupérable depuis Plus › Capteurs masqués.")
            .setPositiveButton("Masquer") { _, _ ->
                prefs.hide(vm.vin, item.key)
                // Renders before showing the snackbar so the row is already gone; the undo action
                // shows the key again and renders once more.
                render(view)
                // Annulation : restaure le capteur.
                Snackbar.make(view, "« ${item.label} » masqué", Snackbar.LENGTH_LONG)
                    .setAction("Annuler") { prefs.show(vm.vin, item.key); render(view) }
                    .show()
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val TYPE_HEADER = 0
        private val TYPE_SENSOR = 1

        inner class HeaderVH(v: View) : RecyclerView.ViewHolder(v) { val title: TextView = v.findViewById(R.id.txtSection) }
        inner class SensorVH(v: View) : RecyclerView.ViewHolder(v) {
            val icon: ImageView = v.findViewById(R.id.imgIcon)
            val label: TextView = v.findViewById(R.id.txtLabel)
            val value: TextView = v.findViewById(R.id.txtValue)
            val unit: TextView = v.findViewById(R.id.txtUnit)
            val qualifier: TextView = v.findViewById(R.id.txtQualifier)
            val bar: ProgressBar = v.findViewById(R.id.bar)
        }

        /**
         * Row type decides the layout: headers use item_data_section, sensors use item_data_row.
         */
        override fun getItemViewType(position: Int): Int = if (rows[position] is Row.Header) TYPE_HEADER else TYPE_SENSOR

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inf = LayoutInflater.from(parent.context)
            return if (viewType == TYPE_HEADER) HeaderVH(inf.inflate(R.layout.item_data_section, parent, false))
                   else SensorVH(inf.inflate(R.layout.item_data_row, parent, false))
        }

        override fun getItemCount(): Int = rows.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val row = rows[position]) {
                is Row.Header -> (holder as HeaderVH).title.text = row.title
                is Row.Sensor -> {
                    val vh = holder as SensorVH
                    val item = row.item
                    vh.icon.setImageResource(item.icon)
                    // item.tint is resolved as a color resource through the context and applied as
                    // the icon tint.
                    vh.icon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), item.tint))
                    vh.label.text = item.label
                    vh.value.text = item.value
                    vh.unit.text = item.unit
                    // An empty unit or qualifier collapses its view so the row does not keep blank
                    // space.
                    vh.unit.visibility    = if (item.unit.isEmpty()) View.GONE else View.VISIBLE
                    vh.qualifier.text    = item.qualifier
                    vh.qualifier.visibility = if (item.qualifier.isEmpty()) View.GONE else View.VISIBLE
                    val p = item.percent
                    if (p == null) vh.bar.visibility = View.GONE
                    else { vh.bar.visibility = View.VISIBLE; vh.bar.progress = p.coerceIn(0, 100) }
                    // The listener is set again on every bind so a recycled holder captures the
                    // item it now shows.
                    vh.itemView.setOnLongClickListener {
                        // Uses the fragment's current view, so nothing happens if the view has
                        // been destroyed.
                        view?.let { confirmHide(item, it) }
                        true
                    }
                }
            }
        }
    }

    /** DiffUtil sur la liste hétérogène d'en-têtes/capteurs. */
    private class RowDiff(
        val old: List<Row>,
        val new: List<Row>,
    ) : DiffUtil.Callback() {
        override fun getOldListSize() = old.size
        override fun getNewListSize() = new.size
        override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean {
            val a = old[oldPos]; val b = new[newPos]
            return when {
                // Headers count as the same row when their titles match; sensors count as the same
                // row when their keys match; mixed kinds never match.
                a is Row.Header && b is Row.Header -> a.title == b.title
                a is Row.Sensor && b is Row.Sensor -> a.item.key == b.item.key
                else -> false
            }
        }
        /**
         * Relies on data class equality, which for Sensor compares the Item values, so a change in
         * value or unit triggers a rebind.
         */
        override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean = old[oldPos] == new[newPos]
    }
}
