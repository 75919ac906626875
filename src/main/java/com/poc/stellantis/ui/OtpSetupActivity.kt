/*
 * Runs a two-step screen that turns on remote commands. The first button fetches a customer id and
 * asks the API for an SMS code. The second button reads the SMS code and PIN, builds an OtpClient,
 * activates it, stores it, and generates a one-time code. That code is then exchanged for the MQTT
 * token. Both steps run in lifecycleScope, show the spinner while working and report progress and
 * errors in txtStatus. Step 2 relies on a customer id and an access token already held in Session.
 */
package com.poc.stellantis.ui

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.poc.stellantis.R
import com.poc.stellantis.core.Session
import com.poc.stellantis.net.StellantisApi
import com.poc.stellantis.otp.OtpClient
import com.poc.stellantis.otp.OtpException
import com.poc.stellantis.otp.OtpStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Two-step activation of remote commands.
 *
 *  1) Fetch the customer id, then request the SMS activation code.
 *  2) Create and activate the OTP generator with SMS + PIN, then exchange a generated OTP code
 *     for the MQTT token.
 */
class OtpSetupActivity : AppCompatActivity() {

    /**
     * These fields are assigned in onCreate before any click handler can run, so the lateinit
     * reads in sendSms and activate do not fail.
     */
    private lateinit var api: StellantisApi
    private lateinit var session: Session
    private lateinit var progress: ProgressBar
    private lateinit var txtStatus: TextView
    private lateinit var editSms: TextInputEditText
    private lateinit var editPin: TextInputEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)
        api = StellantisApi(this)
        session = Session(this)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Commandes distantes"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The up arrow only closes the activity. No result is set, so the caller sees the default
        // cancelled result.
        toolbar.setNavigationOnClickListener { finish() }

        progress = findViewById(R.id.progress)
        txtStatus = findViewById(R.id.txtStatus)
        editSms = findViewById(R.id.editSms)
        editPin = findViewById(R.id.editPin)

        findViewById<MaterialButton>(R.id.btnSendSms).setOnClickListener { sendSms() }
        findViewById<MaterialButton>(R.id.btnActivate).setOnClickListener { activate() }
    }

    /**
     * Only toggles the spinner. The buttons stay enabled, so repeated taps can start overlapping
     * coroutines.
     */
    private fun busy(on: Boolean) {
        progress.visibility = if (on) View.VISIBLE else View.GONE
    }

    /** Step 1: fetch the customer id, then request the SMS activation code. */
    private fun sendSms() {
        busy(true)
        txtStatus.text = "Récupération de l'identifiant client puis envoi du SMS…"
        lifecycleScope.launch {
            try {
                val customerId = api.fetchCustomerId()
                // A null or empty id stops step 1 before the SMS is requested. The finally block
                // still hides the spinner.
                if (customerId.isNullOrEmpty()) {
                    txtStatus.text = "Identifiant client introuvable (réponse car-associations vide)."
                    return@launch
                }
                api.requestSmsCode()
                txtStatus.text = "SMS demandé pour le compte $customerId.\n" +
                        "Saisissez le code reçu et votre code PIN, puis validez l'étape 2."
            } catch (e: Exception) {
                txtStatus.text = "Échec : ${e.message}"
            } finally {
                // Runs on success, failure and the early return, so the spinner never stays
                // visible after a step ends.
                busy(false)
            }
        }
    }

    /** Step 2: activate the OTP generator, then get the MQTT token. */
    private fun activate() {
        // A null Editable becomes an empty string. The value is also trimmed, so a code made only
        // of spaces fails the check below.
        val sms = editSms.text?.toString()?.trim().orEmpty()
        val pin = editPin.text?.toString()?.trim().orEmpty()
        if (sms.isEmpty() || pin.isEmpty()) {
            txtStatus.text = "Renseignez le code SMS et le code PIN."
            return
        }
        // Step 2 reads the customer id from Session, not from the value fetched in step 1. It
        // refuses to run until Session holds one.
        val customerId = session.customerId
        if (customerId.isNullOrEmpty()) {
            txtStatus.text = "Lancez d'abord l'étape 1."
            return
        }
        val accessToken = session.accessToken
        if (accessToken.isNullOrEmpty()) {
            txtStatus.text = "Session expirée, reconnectez-vous."
            return
        }
        busy(true)
        txtStatus.text = "Appairage du générateur inWebo…"
        lifecycleScope.launch {
            try {
                // The client is built from at most the first 16 characters of the access token. A
                // shorter token is passed whole.
                val otpClient = OtpClient(accessToken.take(16))
                withContext(Dispatchers.IO) { otpClient.activate(sms, pin) }
                // The client is stored under the customer id as soon as activation succeeds. If
                // the later token exchange fails, the activated generator is still kept.
                OtpStore.save(this@OtpSetupActivity, customerId, otpClient)

                txtStatus.text = "Générateur activé. Obtention du jeton MQTT…"
                val mqttCode = withContext(Dispatchers.IO) { otpClient.generateOtpCode() }
                // The client is saved a second time after generateOtpCode, so the stored copy
                // reflects its state after producing a code.
                OtpStore.save(this@OtpSetupActivity, customerId, otpClient)
                api.getMqttTokenWithOtp(mqttCode)
                txtStatus.text = "Commandes distantes activées."
                // RESULT_OK is set only after the MQTT token exchange returns without throwing.
                setResult(RESULT_OK)
                finish()
            } catch (e: OtpException) {
                txtStatus.text = "Échec OTP : ${friendlyOtpError(e.message)}"
            } catch (e: Exception) {
                txtStatus.text = "Échec : ${e.message}"
            } finally {
                busy(false)
            }
        }
    }

    /** Map inWebo error codes to a user-actionable hint. */
    private fun friendlyOtpError(raw: String?): String {
        // Uppercasing makes the checks case-insensitive. A null message becomes "", which falls
        // through to "erreur inconnue".
        val msg = raw?.uppercase().orEmpty()
        // The first match wins. For example, "Blocked access" becomes "BLOCKED ACCESS" and gets
        // the blocked hint, not the invalid-code hint.
        return when {
            msg.contains("MAXNBTOOLS") ->
                "limite d'appareils associés ou de SMS atteinte. Réinitialisez les appareils " +
                "connectés depuis le portail client de la marque, puis recommencez."
            msg.contains("BLOCKED") ->
                "trop de codes PIN erronés. Le compte est bloqué, recommencez la procédure."
            msg.contains("ACCESS") ->
                "code SMS ou code PIN invalide."
            else -> raw ?: "erreur inconnue"
        }
    }
}
