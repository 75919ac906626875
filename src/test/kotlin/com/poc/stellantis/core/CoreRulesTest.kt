/*
 * Robolectric checks of Session token storage, BrandCatalog loading and VehicleNaming text rules.
 * BrandCatalog keeps a static cache, which is cleared by reflection after each test so every test
 * parses configs.json again. The bad-catalog case builds a one-file APK at runtime and serves its
 * assets through a ContextWrapper, to show that a failed parse leaves that cache empty.
 */
package com.poc.stellantis.core

import android.content.ContextWrapper
import android.content.res.ApkAssets
import android.content.res.AssetManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Session (jetons), BrandCatalog (configs.json) et VehicleNaming. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A static field, hence the null receiver in get and set.
     */
    private val catalogCache = BrandCatalog::class.java.getDeclaredField("cache").apply { isAccessible = true }

    @After fun resetCatalog() = catalogCache.set(null, null)

    /**
     * Allows five seconds between the deadline computed here and the one stored.
     */
    private fun near(expected: Long, actual: Long) =
        assertTrue("$actual ≉ $expected", Math.abs(actual - expected) < 5_000)

    @Test fun sessionTokenStorage() {
        val s = Session(app)
        s.brandName = "MyDS"; s.countryCode = "FR"; s.customerId = "C1"; s.oauthState = "st"
        assertFalse(s.remoteCommandsConfigured)
        // The lifetime is in seconds: 60 gives a deadline about 60 000 ms ahead. The refresh
        // deadline uses Session.MQTT_REFRESH_TTL_MS instead.
        s.saveMqttTokens("m1", "mr1", 60)
        assertTrue(s.remoteCommandsConfigured)
        near(System.currentTimeMillis() + 60_000, s.mqttExpiresAtMillis)
        near(System.currentTimeMillis() + Session.MQTT_REFRESH_TTL_MS, s.mqttRefreshExpiresAtMillis)
        val refreshDeadline = s.mqttRefreshExpiresAtMillis
        // The pause makes any recomputed refresh deadline differ, so equality proves that a null
        // refresh token leaves the old deadline untouched.
        Thread.sleep(5)
        s.saveMqttTokens("m2", null, 120)  // refresh absent : l'ancien est gardé
        assertEquals("m2", s.mqttAccessToken)
        assertEquals("mr1", s.mqttRefreshToken)
        assertEquals(refreshDeadline, s.mqttRefreshExpiresAtMillis)

        s.saveTokens("a", "r", 3600)
        assertTrue(s.isAuthenticated)
        near(System.currentTimeMillis() + 3_600_000, s.expiresAtMillis)
        // An empty refresh token is enough to count as signed out.
        s.refreshToken = ""
        assertFalse(s.isAuthenticated)

        // clearTokens drops the OAuth tokens, expiry, customer id and OAuth state, but keeps the
        // brand, country and MQTT tokens.
        s.clearTokens()
        assertNull(s.accessToken)
        assertEquals(0L, s.expiresAtMillis)
        assertNull(s.customerId)
        assertNull(s.oauthState)
        assertEquals("MyDS", s.brandName)
        assertEquals("FR", s.countryCode)
        assertEquals("m2", s.mqttAccessToken)
        assertEquals("mr1", s.mqttRefreshToken)
    }

    @Test fun catalogParsesBrandsInOrderAndCountriesSorted() {
        val brands = BrandCatalog.brands(app)
        // Brands keep the file's order, while countries come out sorted by code. An unknown brand
        // or country gives null.
        assertEquals(listOf("MyPeugeot", "MyCitroen", "MyDS", "MyOpel", "MyVauxhall"), brands.keys.toList())
        assertEquals(listOf("BE", "DE", "ES", "FR", "GB", "IT"), brands.getValue("MyPeugeot").countries.keys.toList())
        assertEquals(CountryConfig("IT", "it-IT", "citroen-it-client", "stand-in-secret-citroen-it"),
            BrandCatalog.country(app, "MyCitroen", "IT"))
        assertNull(BrandCatalog.country(app, "MyVauxhall", "FR"))
        assertNull(BrandCatalog.country(app, "MyFiat", "FR"))
    }

    @Test fun badCatalogThrowsAndCachesNothing() {
        // Deuxième marque sans realm : tout le chargement échoue
        val bad = """{"MyA":{"oauth_url":"u","realm":"r","scheme":"s","configs":{}},
            |"MyB":{"oauth_url":"u","scheme":"s","configs":{}}}""".trimMargin()
        val apk = File(app.cacheDir, "bad.apk")
        ZipOutputStream(apk.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("assets/configs.json")); z.write(bad.toByteArray()); z.closeEntry()
        }
        // The zip becomes an APK whose assets/configs.json this AssetManager serves.
        val assets = AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.path)).build()
        val badCtx = object : ContextWrapper(app) { override fun getAssets() = assets }
        assertTrue(runCatching { BrandCatalog.brands(badCtx) }.exceptionOrNull() is JSONException)
        assertNull(catalogCache.get(null))
        // The real assets load again, so the failure was not cached.
        assertEquals(5, BrandCatalog.brands(app).size)  // relu au prochain appel
    }

    @Test fun vehicleNaming() {
        // Known brand codes map to labels, other codes pass through unchanged, and null gives a
        // generic label.
        assertEquals("Citroën", VehicleNaming.brandLabel("MyCitroen"))
        assertEquals("MyFiat", VehicleNaming.brandLabel("MyFiat"))
        assertEquals("Véhicule", VehicleNaming.brandLabel(null))

        // displayName trims the model and prefixes the brand label unless the model already starts
        // with it, in any case. A blank model gives the brand alone, and a non-blank third
        // argument replaces the brand label.
        assertEquals("Peugeot 208", VehicleNaming.displayName("MyPeugeot", " 208 "))
        assertEquals("peugeot e-208", VehicleNaming.displayName("MyPeugeot", "peugeot e-208"))
        assertEquals("Opel", VehicleNaming.displayName("MyOpel", "  "))
        assertEquals("Vauxhall Corsa", VehicleNaming.displayName("MyOpel", "Corsa", " Vauxhall "))
        assertEquals("Opel Corsa", VehicleNaming.displayName("MyOpel", "Corsa", " "))

        fun energies(vararg t: String) = JSONObject().put("energies", org.json.JSONArray(t.map { JSONObject().put("type", it) }))
        // The energies list wins over the motor: fuel plus electric gives hybrid, electric alone
        // gives fully electric, and fuel alone gives thermal. An unknown type such as Gas falls
        // back to the motor.
        assertEquals("Hybride · essence et électrique", VehicleNaming.energyLabel("Electric", energies("Fuel", "Electric")))
        assertEquals("100 % électrique", VehicleNaming.energyLabel("Hybrid", energies("Electric")))
        assertEquals("Thermique", VehicleNaming.energyLabel("Electric", energies("Fuel")))
        assertEquals("Hybride", VehicleNaming.energyLabel("Hybrid", energies("Gas")))
    }

    @Test fun extractModelSkipsCodesAndFollowsKeyPrecedence() {
        val vin = "VR3UHZKXZLT123456"
        // The lower-cased VIN, the all-digit value and the 17-character code are skipped. The
        // trimmed value inside the array is returned ahead of label.
        val v = JSONObject("""{"label":"Label gagne pas",
            "brand":{"SHORTLABEL":"${vin.lowercase()}","x":{"shortLabel":"12345"}},
            "y":{"shortLabel":"ABCDEFGHJK1234567"},
            "z":[{"shortLabel":" e-2008 "}]}""")
        assertEquals("e-2008", VehicleNaming.extractModel(v, vin))
        // Without a usable shortLabel, label is used before model; model alone gives null.
        assertEquals("Label gagne pas", VehicleNaming.extractModel(JSONObject().put("label", "Label gagne pas").put("model", "3008"), vin))
        assertNull(VehicleNaming.extractModel(JSONObject().put("model", "208").put("id", "x"), vin))
        assertNull(VehicleNaming.extractModel(null, vin))
    }
}
