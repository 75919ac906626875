/*
 * Loads a bundled JSON asset that gives each brand an OAuth URL, realm and scheme, plus a locale
 * and client credentials for each country, and keeps the parsed result in memory for the life of
 * the process. brands() parses the asset on its first call, holding a lock, and checks a volatile
 * field before and inside that lock. brand() and country() are lookups on top of it.
 */
package com.poc.stellantis.core

import android.content.Context

import org.json.JSONObject

/** assets/configs.json : marque → pays → locale/clientId/clientSecret. Lu une seule fois. */
object BrandCatalog {
    /**
     * Stays null until the first parse succeeds; it is volatile so that a thread which skips the
     * lock still sees the fully built map.
     */
    @Volatile private var cache: Map<String, BrandConfig>? = null

    fun brands(ctx: Context): Map<String, BrandConfig> {
        cache?.let { return it }
        synchronized(this) {
            // The second check inside the lock stops two racing first callers from both parsing. A
            // missing key or malformed JSON throws from here and leaves cache null, so the next
            // call tries again.
            cache?.let { return it }
            val raw = ctx.assets.open("configs.json").bufferedReader().use { it.readText() }
            val root = JSONObject(raw)
            // LinkedHashMap keeps brands in the asset's key order, while countries below are
            // sorted by code.
            val out = LinkedHashMap<String, BrandConfig>()
            for (brandName in root.keys().asSequence().toList()) {
                val b = root.getJSONObject(brandName)
                val cfgs = b.getJSONObject("configs")
                val countries = LinkedHashMap<String, CountryConfig>()
                // Pays triés par code
                for (cc in cfgs.keys().asSequence().toList().sorted()) {
                    val country = cfgs.getJSONObject(cc)
                    countries[cc] = CountryConfig(
                        countryCode = cc,
                        locale = country.getString("locale"),
                        clientId = country.getString("client_id"),
                        clientSecret = country.getString("client_secret"),
                    )
                }
                out[brandName] = BrandConfig(
                    name = brandName,
                    oauthUrl = b.getString("oauth_url"),
                    realm = b.getString("realm"),
                    scheme = b.getString("scheme"),
                    countries = countries,
                )
            }
            cache = out
            return out
        }
    }

    /**
     * Returns null for an unknown brand name.
     */
    fun brand(ctx: Context, name: String): BrandConfig? = brands(ctx)[name]

    fun country(ctx: Context, brandName: String, countryCode: String): CountryConfig? =
        brand(ctx, brandName)?.countries?.get(countryCode)
}
