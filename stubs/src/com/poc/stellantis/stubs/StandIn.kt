// Remplace l'ensemble des serveurs distants (connexion, API véhicule, OTP, MQTT) : lancement, état en mémoire, données.
package com.poc.stellantis.stubs

import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

const val DEFAULT_HTTP = "http://localhost:18080"
const val DEFAULT_MQTT = "tcp://localhost:18883"
const val READY = "Serveurs de remplacement prêts"

/** Durées de vie des jetons (ms). */
const val OAUTH_TTL = 3600_000L
const val MQTT_TTL = 900_000L
const val CODE_TTL = 600_000L

val httpBase: String get() = System.getProperty("stellantis.api.base", DEFAULT_HTTP)
val mqttUrl: String get() = System.getProperty("stellantis.mqtt.server", DEFAULT_MQTT)

/** Port d'une adresse de la forme schéma://hôte:port. */
fun portOf(url: String, fallback: Int): Int = URI(url).port.takeIf { it > 0 } ?: fallback

// --- Modèle ---

class Vehicle(
    val id: String, val vin: String, val brand: String, val label: String, val motorization: String,
    val status: JSONObject, val maintenance: JSONObject, val trips: JSONArray,
) {
    fun hasElectric() = motorization == "Electric" || motorization == "Hybrid"
}

/** Générateur OTP appairé : clé dérivée (secret + PIN) et prochain compteur attendu. */
class Generator(val toolId: Long, val key: ByteArray, var counter: Long)

class Account(
    val email: String, val password: String, val pin: String, val customerId: String,
    val vehicles: List<Vehicle>,
) {
    var smsCode: String? = null
    var wrongPins = 0
    var nextToolId = 1L
    val generators = mutableListOf<Generator>()
}

class Client(val id: String, val secret: String, val scheme: String)
class AuthCode(val account: Account, val clientId: String, val redirectUri: String, val expiresAt: Long)
class Grant(val account: Account, val clientId: String, val access: String, val refresh: String, val expiresAt: Long)
class MqttToken(val account: Account, val expiresAt: Long)

/** État partagé ; tout accès se fait sous `synchronized(State)`. Rien n'est persisté. */
object State {
    var accounts: List<Account> = emptyList()
    var clients: Map<String, Client> = emptyMap()
    val codes = HashMap<String, AuthCode>()
    val access = HashMap<String, Grant>()
    val refresh = HashMap<String, Grant>()
    val mqttAccess = HashMap<String, MqttToken>()
    val mqttRefresh = HashMap<String, Account>()

    fun load(dataFile: File, configsFile: File) {
        require(dataFile.isFile) { "Fichier de données introuvable : ${dataFile.absolutePath}" }
        require(configsFile.isFile) { "Catalogue des marques introuvable : ${configsFile.absolutePath}" }
        val cfg = JSONObject(configsFile.readText())
        val cl = HashMap<String, Client>()
        for (brand in cfg.keys()) {
            val b = cfg.getJSONObject(brand)
            val countries = b.getJSONObject("configs")
            for (cc in countries.keys()) {
                val c = countries.getJSONObject(cc)
                cl[c.getString("client_id")] = Client(c.getString("client_id"), c.getString("client_secret"), b.getString("scheme"))
            }
        }
        clients = cl
        val arr = JSONObject(dataFile.readText()).getJSONArray("accounts")
        accounts = (0 until arr.length()).map { i ->
            val a = arr.getJSONObject(i)
            val vs = a.getJSONArray("vehicles")
            Account(a.getString("email"), a.getString("password"), a.getString("pin"), a.getString("customerId"),
                (0 until vs.length()).map { j ->
                    val v = vs.getJSONObject(j)
                    Vehicle(v.getString("id"), v.getString("vin"), v.getString("brand"), v.getString("label"),
                        v.getString("motorization"), v.getJSONObject("status"), v.getJSONObject("maintenance"),
                        v.optJSONArray("trips") ?: JSONArray())
                })
        }
    }

    fun account(email: String) = accounts.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
    fun byCustomer(cid: String) = accounts.firstOrNull { it.customerId == cid }
    fun vehicleById(id: String) = accounts.flatMap { it.vehicles }.firstOrNull { it.id == id }

    /** Compte d'un jeton d'accès OAuth encore valide. */
    fun bearer(token: String?): Account? {
        val g = access[token ?: return null] ?: return null
        return if (g.expiresAt > now()) g.account else null
    }

    /** Compte d'un jeton d'accès MQTT encore valide. */
    fun mqttAccount(token: String?): Account? {
        val t = mqttAccess[token ?: return null] ?: return null
        return if (t.expiresAt > now()) t.account else null
    }

    fun newGrant(account: Account, clientId: String): Grant {
        val g = Grant(account, clientId, randomHex(32), randomHex(32), now() + OAUTH_TTL)
        access[g.access] = g
        refresh[g.refresh] = g
        return g
    }

    fun dropGrant(g: Grant) {
        access.remove(g.access)
        refresh.remove(g.refresh)
    }

    fun newMqttAccess(account: Account): String =
        randomHex(32).also { mqttAccess[it] = MqttToken(account, now() + MQTT_TTL) }
}

// --- Utilitaires ---

val random = SecureRandom()

fun now() = System.currentTimeMillis()

/** Horodatage ISO 8601 à la seconde, en UTC (ex. 2026-12-15T08:00:00Z). */
fun iso(ms: Long): String = Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString()

fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

fun randomBytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }

fun randomHex(nBytes: Int) = hex(randomBytes(nBytes))

// --- Point d'entrée ---

fun main() {
    // Sortie en UTF-8 quel que soit l'environnement : le journal est relu par les tests.
    System.setOut(PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8"))
    System.setProperty("java.awt.headless", "true")
    State.load(
        File(System.getProperty("stellantis.stubs.data", "stubs/data.json")),
        File(System.getProperty("stellantis.configs", "src/main/assets/configs.json")),
    )
    startHttp(portOf(httpBase, 18080))
    startBroker(portOf(mqttUrl, 18883))
    println("$READY : $httpBase, $mqttUrl")
    Thread.currentThread().join()
}

/**
 * Lanceur pour les tests et l'app : démarre le serveur de remplacement dans une JVM à part
 * (les appelants tournent dans le chargeur de classes instrumenté de Robolectric).
 */
object StandIns {
    val log = File("target/stand-in.log")
    private var process: Process? = null

    @Synchronized
    fun ensureRunning() {
        if (answers()) return
        log.parentFile?.mkdirs()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val cmd = mutableListOf(java, "-cp", System.getProperty("java.class.path"),
            "-Dstellantis.api.base=$httpBase", "-Dstellantis.mqtt.server=$mqttUrl")
        for (p in listOf("stellantis.configs", "stellantis.stubs.data")) {
            System.getProperty(p)?.let { cmd += "-D$p=$it" }
        }
        cmd += "com.poc.stellantis.stubs.StandInKt"
        val p = ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start()
        process = p
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val deadline = now() + 60_000
        while (now() < deadline) {
            if (log.isFile && log.readText().contains(READY)) return
            if (!p.isAlive) break
            Thread.sleep(100)
        }
        p.destroy()
        throw IllegalStateException("Le serveur de remplacement n'a pas démarré :\n" +
            (if (log.isFile) log.readLines().takeLast(30).joinToString("\n") else "(pas de journal)"))
    }

    /** Dernier code SMS « envoyé » à [email], lu dans le journal. */
    fun lastSmsCode(email: String): String? {
        if (!log.isFile) return null
        val re = Regex("^SMS (\\S+) : (\\d{6})$")
        return log.readLines().mapNotNull { re.find(it.trim()) }
            .lastOrNull { it.groupValues[1].equals(email, ignoreCase = true) }?.groupValues?.get(2)
    }

    private fun answers(): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", portOf(httpBase, 18080)), 500) }
        true
    } catch (e: Exception) {
        false
    }
}
