/*
 * Drives the app's own classes through login and remote-command activation against the test
 * server, and adds Robolectric helpers for waiting and for reading dialogs. signIn comes first. It
 * starts the server, resets static singletons that would keep an earlier test's Application,
 * stores brand and country in the Session, posts the login form and exchanges the returned code.
 * activateRemote then relies on the access token and customer id that signIn left in the Session.
 */
package com.poc.stellantis

import android.content.Context
import android.net.Uri
import com.poc.stellantis.core.Session
import com.poc.stellantis.net.StellantisApi
import com.poc.stellantis.otp.OtpClient
import com.poc.stellantis.otp.OtpStore
import com.poc.stellantis.stubs.StandIns
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/** Compte de démonstration de stubs/data.json. */
const val EMAIL = "demo@example.com"
const val PASSWORD = "demo1234"
const val PIN = "1234"
const val CUSTOMER = "AC-123456"
const val VIN_ELEC = "VR3UHZKXZMT100208"
const val VIN_HYBRID = "VR3MRHNSSMJ103008"

/** Fait tourner la boucle principale jusqu'à ce que [cond] soit vraie. */
fun waitUntil(what: String, timeoutMs: Long = 30_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs the tasks posted to the main looper before each check; under Robolectric they only
        // run when the looper is idled.
        ShadowLooper.idleMainLooper()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("Délai dépassé : $what")
        // The short sleep lets background threads make progress between checks.
        Thread.sleep(20)
    }
}

/** Ce que fait l'utilisateur dans la WebView : formulaire rempli, URL de retour vers l'app. */
fun submitLogin(authorizeUrl: String, email: String = EMAIL, password: String = PASSWORD): String {
    val q = Uri.parse(authorizeUrl)
    // Copies client_id, redirect_uri and state from the authorize URL, using an empty string for
    // any that is missing, then adds the credentials.
    val form = listOf("client_id", "redirect_uri", "state").associateWith { q.getQueryParameter(it).orEmpty() } +
        mapOf("email" to email, "password" to password)
    val c = URL(authorizeUrl.substringBefore('?')).openConnection() as HttpURLConnection
    // Redirects are not followed, so the 302 and its Location header, which carries the code back
    // to the app, stay readable.
    c.instanceFollowRedirects = false
    c.requestMethod = "POST"
    c.doOutput = true
    c.outputStream.use { o ->
        o.write(form.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }.toByteArray())
    }
    check(c.responseCode == 302) { "connexion refusée : HTTP ${c.responseCode}" }
    return c.getHeaderField("Location")
}

/**
 * Robolectric crée une Application par test, mais ces objets statiques gardent la première :
 * la fabrique des ViewModel (donc leur cache disque) et la base d'historique. Remis à zéro.
 */
fun resetAppSingletons() {
    // Clears the static fields by reflection, so the next access rebuilds them on the current
    // test's Application.
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    com.poc.stellantis.core.store.HistoryDb::class.java.getDeclaredField("instance")
        .apply { isAccessible = true }.set(null, null)
    com.poc.stellantis.core.VehicleRepository.clear()
    com.poc.stellantis.net.Http.clearThrottle()
}

/** Session ouverte par le code de l'app (marque, échange du code, customer id). */
fun signIn(ctx: Context, email: String = EMAIL, password: String = PASSWORD) {
    StandIns.ensureRunning()
    resetAppSingletons()
    Session(ctx).apply { brandName = "MyPeugeot"; countryCode = "FR" }
    val api = StellantisApi(ctx)
    // Takes the code query parameter of the redirect; the !! fails if the redirect carries none.
    val code = Uri.parse(submitLogin(api.authorizeUrl(), email, password)).getQueryParameter("code")!!
    runBlocking { api.exchangeCode(code); api.fetchCustomerId() }
}

/** Activation des commandes à distance par les classes de l'app (SMS lu dans le journal du serveur). */
fun activateRemote(ctx: Context, email: String = EMAIL, pin: String = PIN) {
    val session = Session(ctx)
    val api = StellantisApi(ctx)
    runBlocking { api.requestSmsCode() }
    // The activation id is the first 16 characters of the access token.
    val otp = OtpClient(session.accessToken!!.take(16))
    // Reads the SMS code for this email from the server's log; the !! fails when no SMS was sent.
    otp.activate(StandIns.lastSmsCode(email)!!, pin)
    // A code is generated before saving, so the stored counter is already past the code sent for
    // the MQTT token.
    val code = otp.generateOtpCode()
    OtpStore.save(ctx, session.customerId!!, otp)
    runBlocking { api.getMqttTokenWithOtp(code) }
}

/** Dernière boîte de dialogue affichée (AppCompat ou non). */
fun latestDialog(): android.app.Dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()

/** Textes visibles d'une vue et de ses enfants, joints par des retours à la ligne. */
fun textsOf(v: android.view.View): String = when {
    // A hidden view yields an empty string, which still leaves a blank line in its parent's joined
    // text.
    v.visibility != android.view.View.VISIBLE -> ""
    // Walks children depth-first in index order.
    v is android.view.ViewGroup -> (0 until v.childCount).joinToString("\n") { textsOf(v.getChildAt(it)) }
    v is android.widget.TextView -> v.text.toString()
    else -> ""
}

/**
 * Collects the texts of the newest dialog's whole window; the !! fails if the dialog has no
 * window.
 */
fun dialogText(): String = textsOf(latestDialog().window!!.decorView)
