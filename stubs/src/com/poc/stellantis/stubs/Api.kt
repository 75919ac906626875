// Remplace l'API REST du véhicule connecté (associations, véhicules, statut, entretien, trajets, images) ; porte aussi le serveur HTTP commun.
package com.poc.stellantis.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// --- Requêtes et réponses ---

class Req(val method: String, val path: String, val query: Map<String, String>, val ex: HttpExchange, val body: String) {
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    /** Corps x-www-form-urlencoded (vide si le corps l'est). */
    val form: Map<String, String> by lazy { parseParams(body) }

    /** Paramètre pris dans la requête, sinon dans le corps. */
    fun param(name: String): String? = query[name] ?: form[name]
}

class Resp(val code: Int, val type: String = "", val body: ByteArray = ByteArray(0), val headers: Map<String, String> = emptyMap())

fun json(code: Int, body: Any) = Resp(code, "application/json; charset=utf-8", body.toString().toByteArray())
fun text(code: Int, body: String) = Resp(code, "text/plain; charset=utf-8", body.toByteArray())
fun html(code: Int, body: String) = Resp(code, "text/html; charset=utf-8", body.toByteArray())
fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }
fun notFound(what: String) = json(404, obj("httpMessage" to "Not Found", "moreInformation" to "Ressource inconnue : $what"))

/** Découpe `a=1&b=2`. Dans l'URL comme dans un corps de formulaire, un '+' brut vaut une espace. */
fun parseParams(raw: String?): Map<String, String> {
    if (raw.isNullOrEmpty()) return emptyMap()
    fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
    return raw.split('&').filter { it.isNotEmpty() }
        .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
}

// --- Serveur HTTP ---

fun startHttp(port: Int) {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50)
    server.executor = Executors.newCachedThreadPool()
    server.createContext("/") { ex -> serve(ex) }
    server.start()
}

private fun serve(ex: HttpExchange) {
    val resp = try {
        val uri = ex.requestURI
        val req = Req(ex.requestMethod.uppercase(), uri.rawPath, parseParams(uri.rawQuery), ex,
            ex.requestBody.readBytes().toString(Charsets.UTF_8))
        // Un seul verrou pour tout l'état : les requêtes sont traitées l'une après l'autre.
        synchronized(State) { route(req) }
    } catch (e: Exception) {
        if (e is IllegalArgumentException || e is JSONException) {
            json(400, obj("code" to "40000", "message" to "Requête invalide : ${e.message}"))
        } else {
            e.printStackTrace()
            json(500, obj("code" to "50000", "message" to "Erreur interne : ${e.message}"))
        }
    }
    try {
        resp.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        if (resp.type.isNotEmpty()) ex.responseHeaders.add("Content-Type", resp.type)
        ex.sendResponseHeaders(resp.code, if (resp.body.isEmpty()) -1 else resp.body.size.toLong())
        if (resp.body.isNotEmpty()) ex.responseBody.write(resp.body)
    } finally {
        ex.close()
    }
}

private const val ASSOC = "/applications/cvs/v4/mauv/car-associations"
private const val SMS = "/applications/cvs/v4/mobile/smsCode"
private const val MQTT_TOKEN = "/connectedcar/v4/virtualkey/remoteaccess/token"
private const val VEHICLES = "/connectedcar/v4/user/vehicles"
private val VEHICLE = Regex("^$VEHICLES/([^/]+)/(status|maintenance|trips)$")

private fun route(r: Req): Resp {
    val p = r.path
    return when {
        p.startsWith("/am/oauth2/") -> oauth(r)
        p == "/otp/v1/activate" && r.method == "POST" -> otpActivate(r)
        p.startsWith("/pictures/") && p.endsWith(".png") && r.method == "GET" ->
            picture(p.removePrefix("/pictures/").removeSuffix(".png"))
        p == ASSOC || p == SMS || p == MQTT_TOKEN || p == VEHICLES || VEHICLE.matches(p) -> api(r)
        else -> notFound(p)
    }
}

// --- API du véhicule connecté (jeton Bearer obligatoire) ---

private fun api(r: Req): Resp {
    val token = r.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
    val account = State.bearer(token)
        ?: return json(401, obj("httpMessage" to "Unauthorized", "moreInformation" to "Jeton invalide ou expiré"))
    val m = VEHICLE.find(r.path)
    return when {
        r.method == "GET" && r.path == ASSOC -> json(200, JSONArray().put(obj("customer" to account.customerId)))
        r.method == "POST" && r.path == SMS -> smsCode(account)
        r.method == "POST" && r.path == MQTT_TOKEN -> mqttToken(account, JSONObject(r.body.ifBlank { "{}" }))
        r.method == "GET" && r.path == VEHICLES -> json(200, obj("_embedded" to obj("vehicles" to JSONArray(
            account.vehicles.map { v ->
                obj("id" to v.id, "vin" to v.vin, "brand" to v.brand, "motorization" to v.motorization,
                    "label" to v.label, "pictures" to JSONArray().put("$httpBase/pictures/${v.id}.png"))
            }))))
        r.method == "GET" && m != null -> {
            val (id, what) = m.destructured
            val v = account.vehicles.firstOrNull { it.id == id }
                ?: return json(404, obj("code" to "40400", "message" to "Véhicule inconnu"))
            when (what) {
                "status" -> json(200, currentStatus(v))
                "maintenance" -> json(200, obj("_embedded" to obj("maintenance" to v.maintenance)))
                else -> trips(v, r)
            }
        }
        else -> json(405, obj("httpMessage" to "Method Not Allowed", "moreInformation" to "${r.method} ${r.path}"))
    }
}

/** Copie de l'état courant, tous ses createdAt/updatedAt remis à maintenant. */
private fun currentStatus(v: Vehicle): JSONObject {
    val stamp = iso(now())
    fun refresh(node: Any?) {
        when (node) {
            is JSONObject -> for (k in node.keys().asSequence().toList()) {
                if (k == "createdAt" || k == "updatedAt") node.put(k, stamp) else refresh(node.opt(k))
            }
            is JSONArray -> for (i in 0 until node.length()) refresh(node.opt(i))
        }
    }
    val doc = JSONObject(v.status.toString())
    refresh(doc)
    return doc.put("createdAt", stamp).put("updatedAt", stamp)
}

/** Trajets démarrés depuis `timestamps=<début>/` (et d'au moins `distance=<min>-` km), du plus ancien au plus récent. */
private fun trips(v: Vehicle, r: Req): Resp {
    val since = r.query["timestamps"]?.substringBefore('/')?.takeIf { it.isNotEmpty() }?.let {
        try {
            OffsetDateTime.parse(it).toInstant().toEpochMilli()
        } catch (e: DateTimeParseException) {
            return json(400, obj("code" to "40000", "message" to "Paramètre timestamps invalide : $it"))
        }
    } ?: Long.MIN_VALUE
    val minDistance = r.query["distance"]?.substringBefore('-')?.toDoubleOrNull() ?: 0.0
    // Trip times are rebuilt on every call from startOffsetMinutes, counted from the current
    // second. The same trip therefore moves forward with the clock, whereas a real service reports
    // the times the car recorded.
    val t0 = now() / 1000 * 1000
    val list = (0 until v.trips.length()).map { v.trips.getJSONObject(it) }
        .map { t -> t to t0 + t.optLong("startOffsetMinutes") * 60_000 }
        .filter { (t, start) -> start >= since && t.optDouble("distance", 0.0) >= minDistance }
        .sortedBy { it.second }
        .map { (t, start) ->
            JSONObject(t.toString()).apply {
                remove("startOffsetMinutes")
                put("startedAt", iso(start))
                put("stoppedAt", iso(start + optLong("duration") * 1000))
            }
        }
    return json(200, obj("_embedded" to obj("trips" to JSONArray(list))))
}

// --- Images des véhicules ---

private val PALETTE = listOf(Color(0x1E, 0x63, 0xB5), Color(0xC6, 0x28, 0x28), Color(0x2E, 0x7D, 0x32), Color(0xEF, 0x6C, 0x00))

/** PNG 320×180 : fond clair uni et une silhouette pleine, d'une couleur propre au véhicule. */
private fun picture(id: String): Resp {
    val all = State.accounts.flatMap { it.vehicles }
    val index = all.indexOfFirst { it.id == id }
    if (index < 0) return json(404, obj("code" to "40400", "message" to "Image inconnue"))
    // A flat drawing is generated on each request instead of a photograph of the vehicle.
    val img = BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color(0xEE, 0xF1, 0xF4)
    g.fillRect(0, 0, 320, 180)
    g.color = PALETTE[index % PALETTE.size]
    g.fillRoundRect(40, 90, 240, 50, 24, 24) // caisse
    g.fillRoundRect(95, 55, 130, 50, 30, 30) // habitacle
    g.dispose()
    val out = ByteArrayOutputStream()
    ImageIO.write(img, "png", out)
    return Resp(200, "image/png", out.toByteArray())
}
