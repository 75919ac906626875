package com.poc.stellantis.core.store

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * Per-account preferences stored as a JSON file in the local store.
 * Currently holds the last-opened vehicle VIN. Reads straight from
 * [customerId]'s directory.
 */
class AccountPrefs(ctx: Context, private val customerId: String?) {

    private val appCtx = ctx.applicationContext

    private fun file(): File =
        File(LocalStore.accountDir(appCtx, customerId), FILE)

    private fun read(): JSONObject = LocalStore.readJson(file()) ?: JSONObject()

    /**
     * Reads the file on every call; a stored value that is blank after trimming comes back as
     * null.
     */
    fun lastVehicleVin(): String? =
        read().optStringOrNull(K_LAST_VIN)?.trim()?.takeIf { it.isNotEmpty() }

    fun setLastVehicleVin(vin: String) {
        // Blank VINs are ignored, so a prior value is never overwritten by nothing.
        if (vin.isBlank()) return
        LocalStore.writeJson(file(), read().put(K_LAST_VIN, vin))
    }

    /**
     * Rewrites the file even when the key was absent.
     */
    fun clearLastVehicle() {
        val json = read()
        json.remove(K_LAST_VIN)
        LocalStore.writeJson(file(), json)
    }

    companion object {
        private const val FILE = "account.json"
        private const val K_LAST_VIN = "lastVehicleVin"
    }
}
