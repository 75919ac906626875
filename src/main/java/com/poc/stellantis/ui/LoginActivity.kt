package com.poc.stellantis.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.poc.stellantis.R
import com.poc.stellantis.core.store.LocalStore
import com.poc.stellantis.net.StellantisApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Connexion Stellantis/MyPeugeot via WebView (flux Authorization Code avec compte).
 *
 * - WebView "fraîche" à chaque connexion (cookies et cache vidés avant le lancement)
 * - le paramètre `state` (anti-CSRF) est vérifié au callback ;
 *   une divergence bloque la connexion
 * - le code est échangé, puis les données anonymes sont rattachées à l'identifiant client
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var api: StellantisApi
    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar
    private var codeHandled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.title_login)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        // webView is assigned before a configuration failure can return, so onDestroy can still
        // destroy it.
        api = StellantisApi(this)
        webView = findViewById(R.id.webView)
        progress = findViewById(R.id.progress)

        val authorizeUrl = try {
            api.authorizeUrl()
        } catch (e: Exception) {
            fail("Configuration incomplète : ${e.message}")
            return
        }

        // Fermer les sessions existantes et repartir d'une WebView vierge,
        // sans cache ni cookies réutilisés.
        CookieManager.getInstance().apply {
            removeAllCookies(null)
            flush()
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        webView.clearCache(true)
        webView.clearHistory()

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false
                return maybeCaptureCode(url)
            }

            @Deprecated("Compat API < 24")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return maybeCaptureCode(url ?: return false)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progress.visibility = View.VISIBLE
                // Redirects can also appear here; the codeHandled flag prevents a second exchange.
                url?.let { maybeCaptureCode(it) }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progress.visibility = View.GONE
            }
        }

        webView.loadUrl(authorizeUrl)
    }

    /**
     * Détecte la redirection oauth2redirect contenant le code d'autorisation.
     * Retourne true si l'URL est gérée (et donc ne doit pas être chargée).
     */
    private fun maybeCaptureCode(url: String): Boolean {
        // This runs from both shouldOverrideUrlLoading and onPageStarted, so the same redirect can
        // arrive twice. After the first capture, every later URL is reported as handled and never
        // loaded, and the code is exchanged only once.
        if (codeHandled) return true
        val redirect = api.redirectUri()
        // Only the scheme of the redirect URI is compared; the "oauth2redirect" check below
        // narrows the match to the callback.
        val looksLikeRedirect = url.startsWith(redirect.substringBefore("://") + "://")
        if (!looksLikeRedirect || !url.contains("oauth2redirect")) return false

        codeHandled = true
        val uri = Uri.parse(url)
        val code = uri.getQueryParameter("code")
        val expectedState = api.pendingState()
        // The state is cleared before any check, so it is single-use even when the callback is
        // rejected; a retry needs a new authorize URL.
        api.clearPendingState()

        if (code.isNullOrBlank()) {
            fail("Redirection interceptée mais aucun paramètre 'code'.")
            return true
        }

        // Vérification stricte du paramètre state (anti-CSRF)
        if (expectedState.isNullOrEmpty() || uri.getQueryParameter("state") != expectedState) {
            fail("La réponse d'authentification ne correspond pas à la demande envoyée. " +
                    "Par précaution, la connexion a été interrompue.\n\nRelancez la connexion.")
            return true
        }

        // Stops the WebView from loading the custom-scheme redirect and hides it while the
        // exchange runs.
        webView.stopLoading()
        webView.visibility = View.GONE
        progress.visibility = View.VISIBLE

        lifecycleScope.launch {
            try {
                // Échange du code d'autorisation
                api.exchangeCode(code)
            } catch (e: CancellationException) {
                throw e // écran quitté pendant l'échange : aucune erreur à afficher
            } catch (e: Exception) {
                fail("Échec de l'échange du code :\n${e.message}")
                return@launch
            }

            // Échange réussi : rattacher les données anonymes à l'identifiant client
            try {
                // A null customer id leaves the anonymous data where it is.
                api.fetchCustomerId()?.let { LocalStore.adoptAnonymousData(applicationContext, it) }
            } catch (_: Exception) {
                // Un échec ici n'invalide pas la connexion.
            }

            try {
                startActivity(Intent(this@LoginActivity, VehiclesActivity::class.java))
                finish()
            } catch (e: Exception) {
                fail("Échec de l'échange du code :\n${e.message}")
            }
        }
        return true
    }

    private fun fail(message: String) {
        progress.visibility = View.GONE
        // The dialog cannot be dismissed; its button always closes the activity.
        AlertDialog.Builder(this)
            .setTitle("Erreur d'authentification")
            .setMessage(message)
            .setPositiveButton("Retour") { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    override fun onDestroy() {
        // Destroyed before super.onDestroy so the WebView is released while the activity is still
        // valid.
        webView.destroy()
        super.onDestroy()
    }
}
