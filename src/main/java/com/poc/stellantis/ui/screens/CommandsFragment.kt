/*
 * Builds the remote-command screen for the vehicle. Its tiles, buttons and switch send commands
 * through the activity-scoped VehicleViewModel, and refresh() redraws the link state, which
 * commands are available and the charge block from vm.values, vm.snapshot and vm.commands.
 * onViewCreated installs the callbacks on vm.commands.mqtt. Each send records its correlation ID
 * in pending so that onResult can name the command in its message. chargeHour and chargeMinute are
 * shared by pickTime, refresh and send, and timePicked decides whether refresh may overwrite them.
 */
package com.poc.stellantis.ui.screens

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.viewModelScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.materialswitch.MaterialSwitch
import com.poc.stellantis.R
import com.poc.stellantis.commands.CommandCenter
import com.poc.stellantis.commands.CommandCenter.Command
import com.poc.stellantis.sensors.VehicleSensors
import com.poc.stellantis.ui.OtpSetupActivity
import com.poc.stellantis.ui.VehicleViewModel
import java.util.Locale
import kotlinx.coroutines.launch

class CommandsFragment : Fragment() {

    /**
     * Scoped to the activity, so the link state and the MQTT callbacks outlive this fragment's
     * view.
     */
    private val vm: VehicleViewModel by activityViewModels()
    /**
     * Kept because the activity-result callback receives no view and still has to call refresh; it
     * is set in onViewCreated.
     */
    private var root: View? = null

    /** Libellé des commandes en attente, par identifiant de corrélation. */
    private val pending = HashMap<String, String>()

    /**
     * Defaults to 22:00 until the snapshot supplies time_battery_charging_start; once the user has
     * picked a time, refresh no longer writes over it.
     */
    private var chargeHour = 22; private var chargeMinute = 0
    /**
     * Becomes true only when the picker's OK button is pressed and is never reset, so the snapshot
     * value stops applying for the rest of this fragment's life.
     */
    private var timePicked = false

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the fragment is started; any result other than RESULT_OK is ignored.
     */
    private val otpLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            vm.notify("Commandes distantes activées")
            vm.connect()
            root?.let { refresh(it) }
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_commands, container, false)

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        root = v

        tile(v, R.id.tileLock, R.drawable.ic_lock, "Verrouiller", R.color.accent, R.color.accent_dim) {
            send(CommandCenter.Command.DOORS_LOCK)
        }
        // Unlock is the only tile that goes through a confirmation dialog before sending.
        tile(v, R.id.tileUnlock, R.drawable.ic_lock_open, "Déverrouiller", R.color.green, R.color.green_dim) { confirmUnlock() }
        tile(v, R.id.tileHorn, R.drawable.ic_horn, "Klaxonner", R.color.violet, R.color.violet_dim) {
            send(CommandCenter.Command.HORN)
        }
        tile(v, R.id.tileWake, R.drawable.ic_power, "Réveiller", R.color.red, R.color.red_dim) {
            send(CommandCenter.Command.WAKEUP)
        }
        tile(v, R.id.tileLights, R.drawable.ic_headlight, "Allumer les phares", R.color.amber, R.color.bg_card_alt) {
            send(CommandCenter.Command.LIGHTS)
        }

        v.findViewById<MaterialButton>(R.id.btnActivate).setOnClickListener {
            otpLauncher.launch(Intent(requireContext(), OtpSetupActivity::class.java))
        }
        v.findViewById<MaterialButton>(R.id.btnConnect).setOnClickListener { vm.connect() }

        // A click listener is used rather than a checked-change listener, so refresh can set
        // isChecked without sending a command; isChecked already holds the new state when the
        // click arrives.
        v.findViewById<MaterialSwitch>(R.id.switchPrecond).setOnClickListener {
            val on = (it as MaterialSwitch).isChecked
            send(if (on) CommandCenter.Command.PRECOND_START
                 else CommandCenter.Command.PRECOND_STOP)
        }
        v.findViewById<MaterialButton>(R.id.btnChargeStart).setOnClickListener {
            send(CommandCenter.Command.CHARGE_START)
        }
        v.findViewById<MaterialButton>(R.id.btnChargeStop).setOnClickListener {
            send(CommandCenter.Command.CHARGE_STOP)
        }
        v.findViewById<MaterialButton>(R.id.btnSchedule).setOnClickListener {
            send(CommandCenter.Command.CHARGE_SCHEDULE)
        }
        v.findViewById<MaterialButton>(R.id.btnPickTime).setOnClickListener {
            pickTime(v)
        }

        // On relit l'état courant de `vm.commands` plutôt que le booléen reçu par le callback.
        vm.commands.mqtt.onConnectionChanged = { _ ->
            activity?.runOnUiThread {
                // The callback may run off the main thread, hence runOnUiThread; when the fragment
                // is detached, activity is null and nothing runs.
                vm.onLinkChanged(vm.commands.isConnected)
                refresh(v)
            }
        }

        vm.commands.mqtt.onResult = { r ->
            activity?.runOnUiThread {
                // The label is null for results whose correlation ID this fragment instance did
                // not record, and the messages then fall back to generic text.
                val label = pending[r.correlationId]
                // Only "0" removes the entry from pending; the failure codes listed below leave it
                // in place, and any other code shows nothing.
                when (r.code) {
                    "0" -> {
                        vm.notify(label?.let { "$it : effectué" } ?: "Commande effectuée")
                        pending.remove(r.correlationId)
                        // Rafraîchissement explicite 10 s après la réussite.
                        v.postDelayed({ vm.refresh(true) }, 10_000)
                    }
                    "failed", "300", "422", "500", "not_compatible" -> {
                        // For example, a pending "Klaxonner" whose result label is "Échec" is
                        // shown as "Klaxonner : échec".
                        vm.notify(label?.let { "$it : ${r.label.lowercase()}" } ?: r.label)
                    }
                }
            }
        }

        // Jeton refusé : on renvoie la commande, et on signale l'échec du renvoi. Le renvoi suit
        // le ViewModel : le refus peut arriver après que l'utilisateur a quitté cet écran.
        vm.commands.mqtt.onTokenRejected = { service, params, corr ->
            vm.viewModelScope.launch {
                // The original correlation ID is reused, so a later result still matches the entry
                // stored in pending.
                try { vm.commands.resend(service, params, vm.vin, corr) }
                catch (_: Exception) { vm.notify("Commande non transmise") }
            }
        }

        // All four observers redraw the whole screen, and refresh reads the current state again
        // rather than the emitted value.
        vm.snapshot.observe(viewLifecycleOwner) { refresh(v) }
        vm.connected.observe(viewLifecycleOwner) { refresh(v) }
        vm.linkError.observe(viewLifecycleOwner) { refresh(v) }
        vm.needsReactivation.observe(viewLifecycleOwner) { refresh(v) }
        // Draws the screen once immediately, so it is correct even if none of the LiveData has
        // emitted yet.
        refresh(v)
    }

    /**
     * id must name a MaterialCardView that contains tileIcon and tileLabel, otherwise the cast
     * throws; tint and bg are colour resource IDs resolved through ContextCompat.
     */
    private fun tile(root: View, id: Int, icon: Int, label: String, tint: Int, bg: Int, onClick: () -> Unit) {
        val t = root.findViewById<View>(id)
        t.findViewById<ImageView>(R.id.tileIcon).apply {
            setImageResource(icon); imageTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), tint))
        }
        t.findViewById<TextView>(R.id.tileLabel).text = label
        (t as MaterialCardView).apply {
            setCardBackgroundColor(ContextCompat.getColor(requireContext(), bg)); setOnClickListener { onClick() }
        }
    }

    private fun confirmUnlock() {
        AlertDialog.Builder(requireContext())
            .setTitle("Déverrouiller")
            .setMessage("Déverrouiller les portes de votre ${vm.title} ?")
            .setPositiveButton("Déverrouiller") { _, _ -> send(CommandCenter.Command.DOORS_UNLOCK) }
            .setNegativeButton("Annuler", null)
            .show()
    }

    /**
     * Every command carries the current charge time; the callback receives the correlation ID
     * assigned by vm.send, which is stored with the label for onResult.
     */
    private fun send(command: CommandCenter.Command) {
        vm.send(command, chargeHour, chargeMinute) { correlationId ->
            pending[correlationId] = command.label
        }
    }

    /**
     * The picker opens on the current time; only OK commits it, and Annuler leaves chargeHour,
     * chargeMinute and timePicked unchanged.
     */
    private fun pickTime(root: View) {
        val picker = TimePicker(requireContext()).apply {
            setIs24HourView(true); hour = chargeHour; minute = chargeMinute
        }
        AlertDialog.Builder(requireContext())
            .setTitle("Départ de charge différée")
            .setView(picker)
            .setPositiveButton("OK") { _, _ ->
                chargeHour = picker.hour; chargeMinute = picker.minute; timePicked = true; refresh(root)
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    private fun refresh(root: View) {
        // Guards the requireContext calls below, because delayed callbacks and runOnUiThread
        // callbacks can arrive after the fragment is detached.
        if (!isAdded) return
        val d = vm.values
        val configured = vm.commands.isConfigured
        // État courant de la liaison, lu directement sur `vm.commands`.
        val connected = vm.commands.isConnected
        // En état « Activation requise », on propose l'activation plutôt que la connexion.
        val reactivationNeeded = vm.needsReactivation.value == true

        // Activate shows when not configured or when reactivation is needed; Connect shows only
        // when configured, offline and not awaiting reactivation. For example, configured=true,
        // connected=false and no reactivation hide Activate and show Connect.
        root.findViewById<MaterialButton>(R.id.btnActivate).visibility =
            if (configured && !reactivationNeeded) View.GONE else View.VISIBLE
        root.findViewById<MaterialButton>(R.id.btnConnect).visibility =
            if (configured && !connected && !reactivationNeeded) View.VISIBLE else View.GONE

        // connected is tested before configured, so a live link is always green.
        val stateColor = when {
            connected -> R.color.green
            configured -> R.color.amber
            else -> R.color.state_idle
        }
        root.findViewById<ImageView>(R.id.imgLink).imageTintList =
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), stateColor))
        root.findViewById<TextView>(R.id.txtLinkState).text = when {
            connected -> "Véhicule connecté"
            configured -> "Hors ligne"
            else -> "Commandes non activées"
        }
        // Message contextuel : l'erreur de liaison, si présente, prime sur le texte par défaut.
        val linkError = vm.linkError.value
        // A non-blank link error replaces the offline and not-activated hints but never the
        // connected message.
        root.findViewById<TextView>(R.id.txtLinkHint).text = when {
            connected -> "Vous pouvez piloter votre ${vm.title}."
            !linkError.isNullOrBlank() -> linkError
            configured -> "Véhicule injoignable."
            else -> "Activation requise (SMS + code PIN)."
        }

        // Each tile is enabled or dimmed from isAvailable for its own command, using the
        // motorization and the current values.
        setTileEnabled(root, d, R.id.tileLock, CommandCenter.Command.DOORS_LOCK)
        setTileEnabled(root, d, R.id.tileUnlock, CommandCenter.Command.DOORS_UNLOCK)
        setTileEnabled(root, d, R.id.tileHorn, CommandCenter.Command.HORN)
        setTileEnabled(root, d, R.id.tileWake, CommandCenter.Command.WAKEUP)
        setTileEnabled(root, d, R.id.tileLights, CommandCenter.Command.LIGHTS)

        // Only a Boolean true counts as on; null, a missing key or a value of another type leaves
        // the switch off.
        val precond = (d["preconditioning_on"] as? Boolean) == true
        root.findViewById<MaterialSwitch>(R.id.switchPrecond).apply {
            isChecked = precond
            // Availability is checked for PRECOND_START even while the switch is on and a click
            // would send PRECOND_STOP.
            isEnabled = vm.commands.isAvailable(Command.PRECOND_START, vm.motorization, d)
        }
        // Reads back the isEnabled value set just above, so these two statements must stay in this
        // order.
        root.findViewById<TextView>(R.id.txtPrecondHint).text =
            if (precond) "Préconditionnement en cours" else if (!root.findViewById<MaterialSwitch>(R.id.switchPrecond).isEnabled)
                "Indisponible (portes, batterie ou liaison)"
            else "Démarrer le préconditionnement"

        // Any other motorization string hides the charge block and returns early, so the charge
        // fields below are not updated.
        val electric = vm.motorization == "Electric" || vm.motorization == "Hybrid"
        root.findViewById<View>(R.id.blockCharge).visibility =
            if (electric) View.VISIBLE else View.GONE
        if (!electric) return

        // toInt truncates, so 78.6 is shown as "78 %"; a missing or non-numeric value is shown as
        // a dash.
        val battery = (d["battery"] as? Number)?.toInt()
        root.findViewById<TextView>(R.id.txtChargeLevel).text =
            battery?.let { "$it %" } ?: "—"
        root.findViewById<TextView>(R.id.txtChargeState).text =
            when (d["battery_charging"]) {
                "InProgress" -> "En charge"
                "Finished" -> "Charge terminée"
                "Stopped" -> "Charge interrompue"
                else -> "État de la recharge"
            }

        // Fin de charge prévue, lue dans les relevés du dernier instantané.
        val chargeEnd = vm.snapshot.value?.readings
            ?.firstOrNull { it.key == "battery_charging_end" }?.value
        root.findViewById<TextView>(R.id.txtChargeEnd).text =
            chargeEnd?.let { "Fin de charge prévue $it" } ?: ""

        // Départ de charge différée : réglage courant lu puis préréglé.
        if (!timePicked) (d["time_battery_charging_start"] as? String)?.let { raw ->
            VehicleSensors.parsePt(raw)?.let {
                chargeHour = it.first; chargeMinute = it.second
            }
        }
        // For example, chargeHour 7 and chargeMinute 5 are shown as "07:05".
        root.findViewById<TextView>(R.id.txtChargeTime).text =
            String.format(Locale.FRANCE, "%02d:%02d", chargeHour, chargeMinute)

        root.findViewById<MaterialButton>(R.id.btnChargeStart).isEnabled =
            vm.commands.isAvailable(Command.CHARGE_START, vm.motorization, d)
        root.findViewById<MaterialButton>(R.id.btnChargeStop).isEnabled =
            vm.commands.isAvailable(Command.CHARGE_STOP, vm.motorization, d)
        root.findViewById<MaterialButton>(R.id.btnSchedule).isEnabled =
            vm.commands.isAvailable(Command.CHARGE_SCHEDULE, vm.motorization, d)
    }

    /**
     * Disabling the card blocks its click listener, and the 0.4 alpha shows that the tile is
     * unavailable.
     */
    private fun setTileEnabled(root: View, d: Map<String, Any?>, id: Int, cmd: Command) {
        val enabled = vm.commands.isAvailable(cmd, vm.motorization, d)
        root.findViewById<MaterialCardView>(id).apply {
            isEnabled = enabled
            alpha = if (enabled) 1f else 0.4f
        }
    }
}
