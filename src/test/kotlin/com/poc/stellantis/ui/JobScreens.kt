/*
 * Gathers helpers shared by tests of screens reached from MainActivity. openMain builds
 * MainActivity with the extras the vehicle list sends, including a picture URL derived from the
 * vehicle id. The other helpers fetch its VehicleViewModel, switch bottom tabs until the container
 * fragment has a view, and read rows, texts and dialogs. Helpers that act on views idle the
 * Robolectric main looper afterwards, so posted work has run before the caller asserts.
 */
package com.poc.stellantis.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.poc.stellantis.R
import com.poc.stellantis.net.StellantisApi
import com.poc.stellantis.latestDialog
import com.poc.stellantis.waitUntil
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** Outils partagés par les tests des écrans ouverts depuis MainActivity. */
internal object JobScreens {

    /** MainActivity telle que l'ouvre la liste des véhicules. */
    fun openMain(ctx: Context, id: String, vin: String, motor: String, title: String): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, Intent(ctx, MainActivity::class.java)
            .putExtra("vehicle_id", id).putExtra("vin", vin).putExtra("motorization", motor)
            .putExtra("title", title).putExtra("picture", "${StellantisApi.API_BASE}/pictures/$id.png"))
            .setup().get()

    /**
     * Returns the VehicleViewModel stored for this activity, so tests can watch the same LiveData
     * the screens use.
     */
    fun vm(a: MainActivity) = ViewModelProvider(a)[VehicleViewModel::class.java]

    /** Onglet du bas choisi, fragment affiché. */
    fun nav(a: MainActivity, item: Int) {
        // Setting the selected item goes through the bottom bar's listener, as a tap would.
        a.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = item
        // The fragment swap is asynchronous, so the helper waits until the container's fragment
        // has created its view.
        waitUntil("fragment affiché") { a.supportFragmentManager.findFragmentById(R.id.container)?.view != null }
    }

    /** Laisse passer une image : les listes se remettent en page. */
    fun frame() = ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)

    /** Enfants affichés d'une liste, après mise en page. */
    fun children(list: ViewGroup): List<View> { frame(); return (0 until list.childCount).map(list::getChildAt) }

    /**
     * Lists the root and all its descendants depth-first, root first; it is used to find widgets
     * inside dialog windows.
     */
    fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) }
        else listOf(root)

    /**
     * A missing id fails with an exception instead of returning empty text.
     */
    fun text(root: View, id: Int): String = root.findViewById<TextView>(id).text.toString()

    /**
     * The cast fails if the latest dialog is not an androidx AlertDialog.
     */
    fun dialog(): AlertDialog = latestDialog() as AlertDialog

    /** Bouton de la dernière boîte de dialogue ; son action passe par la boucle principale. */
    fun click(button: Int) {
        dialog().getButton(button).performClick()
        // Runs whatever the click posted to the main looper before the caller checks the results.
        ShadowLooper.idleMainLooper()
    }
}
