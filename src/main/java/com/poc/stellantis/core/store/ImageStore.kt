package com.poc.stellantis.core.store

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.poc.stellantis.ui.ImageBackground
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.security.MessageDigest

/**
 * 3-tier image cache: in-memory LRU → on-disk (alpha-processed PNG) → network.
 *
 * Disk caching is per-VIN so the same vehicle's images don't refetch on
 * re-entry. The processed bitmap is what gets persisted.
 *
 * [PROCESSING_VERSION] is mixed into the cache key so bumping it
 * invalidates every previously cached image when the processing changes.
 */
object ImageStore {

    // Bump this whenever the image-processing pipeline changes to force
    // a global cache miss on next fetch. Old files are purged after the
    // next successful disk write for a VIN.
    private const val PROCESSING_VERSION = 1
    /** Name prefix of this version's files; the purge keeps them. */
    private const val FILE_PREFIX = "image_${PROCESSING_VERSION}_"

    /**
     * Sized in KiB at one eighth of the max heap, never below 4096 KiB; a 256 MiB heap gives
     * 262144 / 8 = 32768 KiB.
     */
    private val memory: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(
        ((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()).coerceAtLeast(4096),
    ) {
        // Must use the same unit as the capacity, KiB.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    /**
     * The key ignores the VIN, so memory hits are shared across vehicles. The result is the first
     * 24 hex chars of the SHA-1 of "version|url".
     */
    fun keyFor(url: String): String {
        val raw = "$PROCESSING_VERSION|$url"
        val digest = MessageDigest.getInstance("SHA-1").digest(raw.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }.take(24)
    }

    /** Memory-only lookup — zero I/O, safe to call on the main thread. */
    fun peek(url: String): Bitmap? = memory[keyFor(url)]

    private fun diskFile(ctx: Context, customerId: String?, vin: String, key: String): File =
        File(LocalStore.vehicleDir(ctx, customerId, vin), "$FILE_PREFIX$key.png")

    /** Returns null if all lookups fail. Safe to call on a background thread. */
    fun load(ctx: Context, customerId: String?, vin: String, url: String): Bitmap? {
        val key = keyFor(url)

        memory[key]?.let { return it }

        val file = diskFile(ctx, customerId, vin, key)
        if (file.isFile) {
            try {
                // A null decode falls through to the network; only an exception deletes the file.
                BitmapFactory.decodeFile(file.absolutePath)?.also { bmp ->
                    memory.put(key, bmp)
                    return bmp
                }
            } catch (_: Exception) {
                file.delete()
            }
        }

        // Network
        val raw = try {
            // A failed or undecodable download returns null and caches nothing.
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (_: Exception) {
            return null
        } ?: return null

        val processed = try {
            ImageBackground.removeUniformBackground(raw)
        } catch (_: Exception) {
            return null
        } ?: return null

        // Cached in memory before the disk write, so a failed write still serves later calls.
        memory.put(key, processed)

        // Persist processed PNG. Errors here are non-fatal.
        try {
            file.parentFile?.mkdirs()
            // Writing to a temp file first means a partial PNG never carries the real name.
            val tmp = File(file.parentFile, file.name + ".tmp")
            FileOutputStream(tmp).use { out -> processed.compress(Bitmap.CompressFormat.PNG, 100, out) }
            if (file.exists()) file.delete()
            tmp.renameTo(file)
            // Deletes this VIN's image files of older versions; images of other URLs stay.
            purgeOtherVersions(ctx, customerId, vin, FILE_PREFIX)
        } catch (_: Exception) {
            // Disk write failed but the in-memory bitmap still works.
        }

        return processed
    }

    /** Remove every cached image file of the vehicle whose name does not start with [keep]. */
    private fun purgeOtherVersions(ctx: Context, customerId: String?, vin: String, keep: String) {
        LocalStore.vehicleDir(ctx, customerId, vin)
            .listFiles { f -> f.name.startsWith("image_") && !f.name.startsWith(keep) }
            ?.forEach { it.delete() }
    }
}
