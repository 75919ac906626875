/*
 * Stores the serialized state of an OtpClient as one JSON file per customer id in the app's files
 * directory. save and load go through OtpClient.toJson and loadJson. Errors are logged and
 * swallowed, so save never throws, and load returns null when the file is missing or cannot be
 * parsed.
 */
package com.poc.stellantis.otp

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.File

/**
 * Persistance **privée à l'appli** de l'état [OtpClient], un fichier JSON par client.
 */
object OtpStore {
    private const val TAG = "StellantisOtp"

    private fun file(ctx: Context, customerId: String) =
        File(ctx.filesDir, "otp_$customerId.json")

    fun exists(ctx: Context, customerId: String): Boolean =
        file(ctx, customerId).isFile

    fun save(ctx: Context, customerId: String, otp: OtpClient) {
        try {
            file(ctx, customerId).writeText(otp.toJson().toString())
        } catch (e: Exception) {
            Log.w(TAG, "Échec de sauvegarde de l'état OTP : ${e.message}")
        }
    }

    fun load(ctx: Context, customerId: String): OtpClient? {
        val f = file(ctx, customerId)
        if (!f.isFile) return null
        return try {
            // Builds a fresh OtpClient and fills it from the parsed file contents.
            OtpClient().apply { loadJson(JSONObject(f.readText())) }
        } catch (e: Exception) {
            Log.w(TAG, "État OTP illisible : ${e.message}")
            null
        }
    }

    fun clear(ctx: Context, customerId: String) {
        // The delete result and any exception are discarded, so clearing an absent file does
        // nothing.
        try { file(ctx, customerId).delete() } catch (e: Exception) {}
    }
}
