package com.poc.stellantis.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.poc.stellantis.commands.CommandCenter
import com.poc.stellantis.core.Session
import com.poc.stellantis.core.VehicleRepository
import com.poc.stellantis.core.store.HistoryDb
import com.poc.stellantis.core.store.VehicleCache
import com.poc.stellantis.core.store.VehiclePrefs
import com.poc.stellantis.net.Http
import com.poc.stellantis.net.StellantisApi
import com.poc.stellantis.sensors.VehicleSensors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.paho.client.mqttv3.MqttException
import org.json.JSONObject

/**
 * Etat partagé entre les écrans (ViewModel survivant à la navigation) :
 * données du véhicule, cache hors-ligne, historique local et liaison des
 * commandes distantes.
 */
class VehicleViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        /**
         * Maximum number of trips read back from the local history for display.
         */
        private const val TRIP_PAGE = 200
    }

    private val api = StellantisApi(app)
    val session = Session(app)
    val commands = CommandCenter(app)
    /**
     * Keyed on the customerId read when this ViewModel is built.
     */
    val cache = VehicleCache(app, session.customerId)
    val prefs = VehiclePrefs(app, session.customerId)
    private val history = HistoryDb.get(app)

    var vehicleId: String = ""
    var vin: String = ""
    var motorization: String = ""
    /**
     * Modèle commercial. Diffusé aussi via [titleLive] pour les écrans qui
     * observent son arrivée ; [title] reste en accès direct.
     */
    val titleLive = MutableLiveData("")
    /**
     * Writing the title also publishes it through titleLive.
     */
    var title: String = ""
        set(value) {
            field = value
            // postValue, unlike the setValue calls elsewhere in this class, lets the title be set
            // from a background thread. Observers get it on the main thread afterwards.
            titleLive.postValue(value)
        }

    var pictureUrl: String? = null

    /** Dernier état complet /status reçu ou chargé depuis le cache. */
    val status = MutableLiveData<JSONObject?>()

    /** Lectures calculées à partir du dernier état. */
    val snapshot = MutableLiveData<VehicleSensors.Snapshot?>()

    val maintenance = MutableLiveData<StellantisApi.Maintenance?>(null)
    val loading = MutableLiveData(false)
    val error = MutableLiveData<String?>(null)
    val toast = MutableLiveData<String?>(null)

    /** État de la liaison MQTT des commandes distantes. */
    val connected = MutableLiveData(false)

    /** Horodatage (epoch ms) de la dernière donnée véhicule reçue, 0 tant
     *  qu'aucune. Sert de source de vérité pour l'âge des données. */
    val lastUpdate = MutableLiveData(0L)

    /** Vrai tant que la dernière donnée affichée vient du cache hors-ligne
     *  (le véhicule ne répond pas encore) — pilote la bannière Résumé. */
    val showingCached = MutableLiveData(false)

    /** Valeurs précédentes, transmises au calcul des lectures. */
    private val previousValues = HashMap<String, Any?>()

    /** Dernière erreur de liaison MQTT. */
    val linkError = MutableLiveData<String?>(null)

    /** Vrai quand les commandes distantes doivent être réactivées (SMS + code PIN). */
    val needsReactivation = MutableLiveData(false)

    /** Historique local des voyages du véhicule. */
    val tripHistory = MutableLiveData<List<HistoryDb.Trip>>(emptyList())

    fun notify(message: String) {
        // setValue must run on the main thread.
        toast.value = message
    }

    /** Valeurs courantes (champ → valeur renvoyée), vides tant qu'aucune donnée. */
    val values: Map<String, Any?> get() = snapshot.value?.values.orEmpty()

    /** Dernier VIN pour lequel le cache a été chargé — évite de relire le disque
     *  à chaque retour sur l'onglet alors que les données sont déjà affichées. */
    private var primedVin: String? = null

    /**
     * Charge immédiatement les dernières données connues (dernier /status mis en
     * cache, dernier état d'entretien, voyages déjà en base) sans appeler l'API.
     * Sans effet si déjà fait pour ce VIN, ou si un rafraîchissement réseau a
     * déjà peuplé l'état.
     */
    fun primeFromCache() {
        // Captured before launching so the check after the IO work can detect a vehicle change in
        // the meantime.
        val target = vin
        if (target.isEmpty() || target == primedVin) return
        // Marked as primed before the disk read finishes. If the result is discarded by the check
        // below, this VIN is not reloaded from cache until the VIN changes.
        primedVin = target
        viewModelScope.launch {
            val primed = withContext(Dispatchers.IO) {
                val cached = cache.loadStatus(target)
                Primed(
                    cached = cached,
                    readings = cached?.let {
                        VehicleSensors.buildReadings(it.status, session.countryCode.orEmpty(),
                            motorization, previousValues)
                    },
                    maintenance = cache.loadMaintenance(target),
                    trips = history.trips(target, TRIP_PAGE)
                )
            }
            // Ne rien écraser si un rafraîchissement réseau a déjà commencé, ou si
            // l'utilisateur a changé de véhicule entre-temps.
            if (vin != target || status.value != null) return@launch

            // Without a cached status, readings stay null, the cache banner stays off, and
            // lastUpdate stays 0.
            primed.cached?.let {
                status.value = it.status
                snapshot.value = primed.readings
                lastUpdate.value = it.receivedAt
                showingCached.value = true
            }
            primed.maintenance?.let { maintenance.value = it }
            // An empty local history leaves the current list untouched.
            if (primed.trips.isNotEmpty()) tripHistory.value = primed.trips
        }
    }

    /**
     * Groups the IO results so the main thread applies them together, after the staleness check.
     */
    private data class Primed(
        val cached: VehicleCache.CachedStatus?,
        val readings: VehicleSensors.Snapshot?,
        val maintenance: StellantisApi.Maintenance?,
        val trips: List<HistoryDb.Trip>
    )

    /**
     * Récupère la liste des véhicules : celle déjà partagée si elle existe,
     * sinon la liste persistée puis celle du réseau. Si le résultat diffère de
     * ce qui a été rendu, le callback est rappelé avec la liste rafraîchie.
     */
    fun fetchVehicles(onDone: (List<StellantisApi.Vehicle>) -> Unit) {
        /**
         * A non-empty shared list is returned synchronously, and no network refresh happens in
         * that case.
         */
        VehicleRepository.vehicles
            .takeIf { it.isNotEmpty() }
            ?.let {
                onDone(it)
                return
            }

        viewModelScope.launch {
            // Liste persistée d'abord : le choix est disponible instantanément.
            val cachedList = withContext(Dispatchers.IO) { cache.loadVehicleList() }
            if (cachedList.isNotEmpty()) {
                VehicleRepository.update(cachedList)
                onDone(cachedList)
            }

            // Silencieux : un échec réseau équivaut à une liste vide.
            val fresh = try {
                api.getVehicles()
            } catch (e: Exception) {
                emptyList()
            }
            if (fresh.isEmpty()) {
                // Échec réseau : la liste cachée suffit ; sans rien en cache,
                // on signale l'échec par une liste vide.
                if (cachedList.isEmpty()) onDone(emptyList())
                return@launch
            }

            VehicleRepository.update(fresh)
            withContext(Dispatchers.IO) { cache.saveVehicleList(fresh) }
            // Compares the ordered VIN lists. A reordered list counts as different and calls the
            // callback again, but changes to other fields with the same VINs do not.
            if (cachedList.isEmpty() || cachedList.map { it.vin } != fresh.map { it.vin }) {
                onDone(fresh)
            }
        }
    }

    /**
     * Rafraîchit l'état via /status, le met en cache et enregistre les
     * changements dans l'historique local. Hors mode silencieux, met aussi à
     * jour les voyages et l'entretien.
     *
     * @param silent true pour un rafraîchissement de fond : ni spinner, ni
     * toast, ni mise à jour des voyages et de l'entretien.
     */
    fun refresh(silent: Boolean = false) {
        // Checked before the spinner starts. A non-silent call clears the spinner in case an
        // earlier call left it on.
        val waitSeconds = Http.throttledForSeconds
        if (waitSeconds > 0) {
            if (!silent) {
                toast.value = "Quota d'appels atteint — réessayez dans ${humanDelay(waitSeconds)}."
                loading.value = false
            }
            return
        }
        if (!silent) loading.value = true
        val target = vin
        viewModelScope.launch {
            try {
                val result = api.getStatus(vehicleId)
                // A result for a vehicle no longer selected is dropped. The finally block still
                // clears the spinner.
                if (vin != target) return@launch
                if (result == null) {
                    error.value = "Véhicule en veille — dernières données connues affichées."
                    // Les données déjà affichées sont conservées : elles viennent
                    // alors forcément du cache.
                    showingCached.value = status.value != null
                } else {
                    error.value = null
                    showingCached.value = false
                    status.value = result
                    val snap = VehicleSensors.buildReadings(
                        result, session.countryCode.orEmpty(), motorization, previousValues
                    )
                    snapshot.value = snap
                    // Suit l'âge réel des données (rafraîchissement manuel comme auto).
                    lastUpdate.value = System.currentTimeMillis()
                    withContext(Dispatchers.IO) {
                        cache.saveStatus(target, result)
                        history.recordChanges(target, snap.values)
                    }

                    // Voyages + entretien, dans le même passage, après le statut.
                    if (!silent) {
                        // Runs one after the other, after the status is stored. A rate limit
                        // raised by either is rethrown here and handled by the catch below.
                        refreshTrips(target)
                        refreshMaintenance(target)
                    }
                }
            } catch (e: Http.RateLimitException) {
                error.value = "Quota d'appels atteint. Nouvelle tentative possible dans " +
                        "${humanDelay(e.retryAfterSeconds)}."
                // Le quota gèle les rafraîchissements mais les dernières données
                // connues restent affichées
                showingCached.value = status.value != null
                if (!silent) toast.value = error.value
            } catch (e: Exception) {
                // Réseau coupé : l'app reste utilisable sur le cache, sans toast
                // (la bannière "dernières données connues" l'explique déjà)
                error.value = if (status.value != null) "Hors ligne — dernières données connues affichées."
                    else "Impossible de récupérer les données : ${e.message}"
                showingCached.value = status.value != null
            } finally {
                loading.value = false
            }
        }
    }

    /** Voyages récents : enregistrés dans l'historique local puis relus pour
     *  l'affichage. Silencieux en cas d'échec, hors quota d'appels. */
    private suspend fun refreshTrips(target: String) {
        try {
            val recent = api.getRecentTrips(vehicleId) ?: return
            // Checked again after the network call and after the IO work, since the vehicle may
            // change during either.
            if (vin != target) return
            val trips = withContext(Dispatchers.IO) {
                history.saveTrips(target, recent)
                history.trips(target, TRIP_PAGE)
            }
            if (vin == target) tripHistory.value = trips
        } catch (e: Http.RateLimitException) {
            throw e  // le quota partagé est géré par l'appelant (bannière du haut)
        } catch (e: Exception) {
            // Erreur ignorée : l'historique local reste affiché
        }
    }

    /**
     * Entretien : affiché et mis en cache quand l'API en renvoie ; silencieux
     * en cas d'échec, hors quota d'appels.
     */
    private suspend fun refreshMaintenance(target: String) {
        try {
            val data = api.getMaintenance(vehicleId) ?: return
            // Shown before the cache write, so a failed write still leaves the fresh value on
            // screen.
            if (vin != target) return
            maintenance.value = data
            withContext(Dispatchers.IO) { cache.saveMaintenance(target, data) }
        } catch (e: Http.RateLimitException) {
            throw e  // le quota partagé est géré par l'appelant (bannière du haut)
        } catch (e: Exception) {
            // Erreur passagère : le cache reste affiché, le prochain passage réessaiera
        }
    }

    private fun humanDelay(seconds: Long): String = when {
        seconds < 60 -> "$seconds s"
        // Rounds up so the wait is never understated. For example, 61 s gives (61 + 59) / 60 = 2
        // min and 3601 s gives 2 h, while anything under 60 s is shown exactly.
        seconds < 3600 -> "${(seconds + 59) / 60} min"
        else -> "${(seconds + 3599) / 3600} h"
    }

    /** Coupe la liaison des commandes, puis déconnecte la session distante. */
    fun logout(onDone: (remoteOk: Boolean) -> Unit) {
        viewModelScope.launch {
            // The command link is closed first, so it is gone even when remote logout fails. The
            // callback receives the remote result.
            commands.disconnect()
            onDone(api.logout())
        }
    }

    fun connect() {
        // Returns without any network attempt and immediately asks for reactivation.
        if (!commands.isConfigured) {
            linkError.value = "Commandes distantes jamais activées sur cet appareil."
            needsReactivation.value = true
            return
        }
        viewModelScope.launch {
            linkError.value = null
            try {
                commands.connect(listOf(vin))
                // L'appel peut aboutir sans que le broker ait accepté la connexion.
                if (commands.isConnected) {
                    onLinkChanged(true)
                } else {
                    connected.value = false
                    linkError.value = "Le broker n'a pas accepté la connexion."
                }
            } catch (e: Exception) {
                connected.value = false
                // Activation perdue : une réactivation des commandes est requise.
                needsReactivation.value = e is CommandCenter.ActivationLostException
                describe(e).also {
                    linkError.value = it
                    toast.value = it
                }
            }
        }
    }

    /** Met à jour l'état du lien des commandes : la carte Commandes ne doit
     *  jamais mentir sur l'état du lien. */
    fun onLinkChanged(isConnected: Boolean) {
        connected.value = isConnected
        if (isConnected) {
            needsReactivation.value = false  // lien ouvert = commandes réactivées
            linkError.value = null
        }
    }

    /** Cause lisible d'un échec de connexion. */
    private fun describe(e: Exception): String = when (e) {
        is Http.RateLimitException ->
            "Quota d'appels atteint : réessayez dans ${humanDelay(e.retryAfterSeconds)}."
        is CommandCenter.ActivationLostException ->
            "${e.message}. Réactivez les commandes distantes (SMS + code PIN)."
        is Http.AuthFailedException ->
            "Session expirée : reconnectez-vous à votre compte."
        is Http.CommunicationException ->
            "Serveurs Stellantis injoignables : ${e.message}"
        is MqttException ->
            "Le broker a refusé la connexion (code ${e.reasonCode}) : ${e.message}"
        else -> e.message ?: "Cause inconnue"
    }

    /** Envoie une commande distante au véhicule courant. */
    fun send(command: CommandCenter.Command, hour: Int, minute: Int, onSent: (String) -> Unit) {
        viewModelScope.launch {
            try {
                // status.value may be null here when no data has been received or loaded yet.
                val correlationId = commands.send(command, vin, status.value, hour, minute)
                onSent(correlationId)
                toast.value = command.label + " : envoyé au véhicule…"
            } catch (e: Exception) {
                toast.value = command.label + " : échec de l'envoi"
            }
        }
    }

    /** Purge l'ancien historique local en arrière-plan. */
    fun pruneHistory() {
        // Run on the IO dispatcher. It is tied to viewModelScope, so it is cancelled with the
        // ViewModel.
        viewModelScope.launch { withContext(Dispatchers.IO) { history.prune() } }
    }

    override fun onCleared() {
        // Closes the command link when the ViewModel is destroyed.
        commands.disconnect()
        super.onCleared()
    }
}
