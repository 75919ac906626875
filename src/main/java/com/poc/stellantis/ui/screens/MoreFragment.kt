/*
 * Settings screen backed by the activity-scoped view model. It shows the installed version, offers
 * renaming through MainActivity, and opens the hidden sensors screen. It also logs out after a
 * confirmation dialog. Logout disables its button and calls vm.logout. The callback warns when
 * revocation failed, starts SetupActivity in a new cleared task and finishes the hosting activity.
 */
package com.poc.stellantis.ui.screens

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.android.material.button.MaterialButton
import com.poc.stellantis.R
import com.poc.stellantis.ui.HiddenSensorsActivity
import com.poc.stellantis.ui.MainActivity
import com.poc.stellantis.ui.SetupActivity
import com.poc.stellantis.ui.VehicleViewModel

/** Plus : version, renommer le véhicule, capteurs masqués, déconnexion. */
class MoreFragment : Fragment() {
    private val vm: VehicleViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_more, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Numéro de version, lu dynamiquement (reflète ce qui est installé)
        val version = try {
            requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName
        } catch (e: Exception) { "?" }
        view.findViewById<TextView>(R.id.txtVersion).text = "Version $version"

        val btnRename = view.findViewById<MaterialButton>(R.id.btnRename)
        // Renaming is hidden when the view model holds no vin.
        btnRename.visibility = if (vm.vin.isEmpty()) View.GONE else View.VISIBLE
        // Only acts when hosted by MainActivity; under any other activity the click does nothing.
        btnRename.setOnClickListener { (activity as? MainActivity)?.askVehicleName(false) }

        view.findViewById<MaterialButton>(R.id.btnHiddenSensors).setOnClickListener {
            startActivity(Intent(requireContext(), HiddenSensorsActivity::class.java)
                .putExtra(HiddenSensorsActivity.EXTRA_VIN, vm.vin)
                .putExtra(HiddenSensorsActivity.EXTRA_TITLE, vm.title))
        }

        val btnLogout = view.findViewById<MaterialButton>(R.id.btnLogout)
        btnLogout.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle("Se déconnecter")
                .setMessage("Vous devrez vous reconnecter avec votre compte de marque.")
                .setPositiveButton("Se déconnecter") { _, _ ->
                    btnLogout.isEnabled = false          // pas de double-clic
                    btnLogout.text = "Déconnexion…"
                    // Context and activity are captured now so the logout callback never calls
                    // requireContext(), which throws once the fragment is detached.
                    val ctx = requireContext().applicationContext
                    val host = activity
                    // A false value for revoked means the local session is cleared but the
                    // brand-side revocation failed, so the user is told to retry online.
                    vm.logout { revoked ->
                        if (!revoked) {
                            Toast.makeText(ctx,
                                "Déconnecté de cet appareil. L'accès n'a pas pu être révoqué auprès de la marque : refaites-le une fois en ligne.",
                                Toast.LENGTH_LONG).show()
                        }
                        // NEW_TASK is required because this starts from an application context;
                        // CLEAR_TOP removes activities above an existing SetupActivity.
                        ctx.startActivity(
                            Intent(ctx, SetupActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
                        // host is null if the fragment was already detached when the dialog was
                        // confirmed.
                        host?.finish()
                    }
                }
                .setNegativeButton("Annuler", null)
                .show()
        }
    }
}
