// Remplace la connexion OAuth2 des marques : formulaire de connexion, échange et renouvellement des jetons, révocation.
package com.poc.stellantis.stubs

import java.net.URLEncoder
import java.util.Base64

fun oauth(r: Req): Resp = when {
    r.path == "/am/oauth2/authorize" && r.method == "GET" -> loginForm(r.query, null, 200)
    r.path == "/am/oauth2/authorize" && r.method == "POST" -> login(r)
    r.path == "/am/oauth2/access_token" && r.method == "POST" -> accessToken(r)
    r.path == "/am/oauth2/token/revoke" && r.method == "POST" -> revoke(r)
    else -> notFound(r.path)
}

private fun esc(s: String?) = (s ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

private fun loginForm(p: Map<String, String>, error: String?, code: Int): Resp {
    val hidden = listOf("client_id", "redirect_uri", "state")
        .joinToString("\n") { """<input type="hidden" name="$it" value="${esc(p[it])}">""" }
    return html(code, """<!DOCTYPE html>
<html lang="fr"><head><meta charset="utf-8"><title>Connexion</title></head>
<body>
<h1>Connexion à votre compte</h1>
${if (error != null) """<p class="erreur">${esc(error)}</p>""" else ""}
<form method="post" action="/am/oauth2/authorize">
<label>Adresse e-mail <input type="email" name="email" value="${esc(p["email"])}"></label>
<label>Mot de passe <input type="password" name="password"></label>
$hidden
<button type="submit">Se connecter</button>
</form>
</body></html>
""")
}

/** Connexion : compte connu et client du catalogue → redirection vers l'app avec un code à usage unique. */
private fun login(r: Req): Resp {
    val p = r.query + r.form
    val client = State.clients[p["client_id"]]
    val redirect = p["redirect_uri"].orEmpty()
    if (client == null) return loginForm(p, "Application cliente inconnue.", 400)
    if (!redirect.startsWith("${client.scheme}://oauth2redirect/")) {
        return loginForm(p, "Adresse de retour non autorisée pour cette application.", 400)
    }
    val account = State.account(p["email"].orEmpty())
    if (account == null || account.password != p["password"]) {
        return loginForm(p, "Adresse e-mail ou mot de passe incorrect.", 200)
    }
    val code = randomHex(16)
    State.codes[code] = AuthCode(account, client.id, redirect, now() + CODE_TTL)
    val state = p["state"]?.let { "&state=" + URLEncoder.encode(it, Charsets.UTF_8) } ?: ""
    val sep = if ('?' in redirect) '&' else '?'
    return Resp(302, headers = mapOf("Location" to "$redirect${sep}code=$code$state"))
}

private fun oauthError(code: Int, error: String, description: String) =
    json(code, obj("error" to error, "error_description" to description))

/** Client authentifié par l'en-tête Basic, vérifié dans le catalogue des marques. */
private fun basicClient(r: Req): Client? {
    val h = r.header("Authorization")?.takeIf { it.startsWith("Basic ") } ?: return null
    val pair = try {
        String(Base64.getDecoder().decode(h.removePrefix("Basic ").trim()), Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        return null
    }
    val c = State.clients[pair.substringBefore(':')] ?: return null
    return if (c.secret == pair.substringAfter(':', "")) c else null
}

private fun tokens(g: Grant) = json(200, obj(
    "access_token" to g.access, "refresh_token" to g.refresh, "token_type" to "Bearer",
    "expires_in" to OAUTH_TTL / 1000))

/** Paramètres acceptés dans l'URL (comme les envoie l'app) ou dans un corps de formulaire. */
private fun accessToken(r: Req): Resp {
    val client = basicClient(r) ?: return oauthError(401, "invalid_client", "Identifiants du client invalides")
    return when (r.param("grant_type")) {
        "authorization_code" -> {
            val code = State.codes.remove(r.param("code").orEmpty())
            val redirect = r.param("redirect_uri")
            if (code == null || code.expiresAt < now() || code.clientId != client.id ||
                (redirect != null && redirect != code.redirectUri)
            ) {
                oauthError(400, "invalid_grant", "Code d'autorisation invalide, expiré ou déjà utilisé")
            } else {
                tokens(State.newGrant(code.account, client.id))
            }
        }
        "refresh_token" -> {
            val old = State.refresh[r.param("refresh_token").orEmpty()]
            if (old == null || old.clientId != client.id) {
                oauthError(400, "invalid_grant", "Jeton de renouvellement invalide ou révoqué")
            } else {
                State.dropGrant(old)
                tokens(State.newGrant(old.account, client.id))
            }
        }
        else -> oauthError(400, "unsupported_grant_type", "grant_type attendu : authorization_code ou refresh_token")
    }
}

/** Révocation d'un jeton (accès ou renouvellement) et de celui qui l'accompagne ; 200 même s'il est inconnu. */
private fun revoke(r: Req): Resp {
    val client = basicClient(r) ?: return oauthError(401, "invalid_client", "Identifiants du client invalides")
    val token = r.param("token").orEmpty()
    val g = State.refresh[token] ?: State.access[token]
    if (g != null && g.clientId == client.id) State.dropGrant(g)
    return json(200, obj())
}
