package com.poc.stellantis.core.store

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * On-device store under `<filesDir>/store/v1/`.
 *
 * Pre-auth (no customerId yet) writes go to `_local`. On sign-in
 * [adoptAnonymousData] moves those files into the customer's directory.
 *
 * Every write goes through a temp file + rename, and a file that fails
 * to read is deleted.
 */
object LocalStore {

    private const val LAYOUT = "v1"
    private const val ANONYMOUS = "_local"

    fun root(ctx: Context): File =
        File(ctx.applicationContext.filesDir, "store/$LAYOUT").also { it.mkdirs() }

    fun accountDir(ctx: Context, customerId: String?): File {
        // A null or blank id maps to the anonymous bucket.
        val seg = customerId?.trim()?.takeIf { it.isNotEmpty() }?.let { safe(it) } ?: ANONYMOUS
        return File(root(ctx), seg).also { it.mkdirs() }
    }

    fun vehicleDir(ctx: Context, customerId: String?, vin: String): File =
        File(accountDir(ctx, customerId), safe(vin)).also { it.mkdirs() }

    /**
     * Moves every entry under the anonymous `_local` bucket into the
     * directory of [customerId] (entries already present there are kept),
     * then drops `_local`.
     */
    fun adoptAnonymousData(ctx: Context, customerId: String) {
        val anon = File(root(ctx), ANONYMOUS)
        if (!anon.isDirectory) return
        val target = accountDir(ctx, customerId)
        anon.listFiles()?.forEach { child ->
            val dest = File(target, child.name)
            // Existing entries in the target win; the anonymous copies that were not moved are
            // lost with the delete below.
            if (!dest.exists()) child.renameTo(dest)
        }
        anon.deleteRecursively()
    }

    /**
     * Keeps letters, digits, '-' and '_', up to 64 chars, so "AB 12/3" becomes "AB123"; an empty
     * result becomes "_".
     */
    private fun safe(value: String): String =
        value.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.take(64)
            .ifEmpty { "_" }

    fun writeJson(target: File, json: JSONObject): Boolean = try {
        target.parentFile?.mkdirs()
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeText(json.toString(), Charsets.UTF_8)
        if (target.exists()) target.delete()
        // Returns the rename result; false means the temp file holds the data.
        tmp.renameTo(target)
    } catch (_: Exception) {
        false
    }

    fun readJson(source: File): JSONObject? = try {
        // A missing or blank file gives null without deleting; only a parse or read error deletes
        // it.
        if (source.isFile) source.readText(Charsets.UTF_8).takeIf { it.isNotBlank() }?.let { JSONObject(it) } else null
    } catch (_: Exception) {
        source.delete()
        null
    }
}
