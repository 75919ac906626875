package com.poc.stellantis.ui

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.abs

/**
 * Retire le fond de couleur uniforme d'une image de véhicule, pour ne conserver
 * que le véhicule sur fond transparent. Suppression par remplissage depuis les
 * bords : robuste et sans dépendance. Si la quasi-totalité de l'image serait
 * effacée, l'image d'origine est conservée (contrôle de sécurité).
 */
object ImageBackground {

    private const val SEED_TOLERANCE = 120   // écart max au fond détecté en bord
    private const val STEP_TOLERANCE = 24    // écart max entre pixels voisins (continuité)
    private const val MAX_DIMENSION = 1024
    private const val MAX_CLEARED_RATIO = 0.97  // au-delà, le « fond » a tout mangé : rien à retirer

    /**
     * Retourne le bitmap avec le fond continu aux bords rendu transparent.
     * En cas d'échec ou si la quasi-totalité de l'image serait effacée, renvoie
     * l'image d'origine telle quelle.
     */
    fun removeUniformBackground(source: Bitmap): Bitmap {
        val work = downscale(source)
        val w = work.width
        val h = work.height
        // Images smaller than 4 pixels on a side are returned unchanged.
        if (w < 4 || h < 4) return source

        // The copy may throw or return null, for example when memory is short. In both cases the
        // full-size original is returned.
        val result = try {
            work.copy(Bitmap.Config.ARGB_8888, true)
        } catch (e: Throwable) {
            return source
        } ?: return source

        val pixels = IntArray(w * h)
        result.getPixels(pixels, 0, w, 0, 0, w, h)

        // The background colour is sampled from the top-left pixel only. Every other border seed
        // must lie within SEED_TOLERANCE of it.
        val seedColor = pixels[0]
        // Returns the working copy, which may be downscaled, rather than the source.
        if (Color.alpha(seedColor) < 250) return result  // fond déjà transparent : rien à faire

        val visited = BooleanArray(pixels.size)
        // A pixel is marked visited before it is pushed, so it is pushed at most once and the
        // stack cannot overflow.
        val stackIdx = IntArray(pixels.size)
        var sp = 0
        var cleared = 0

        fun push(idx: Int, parentColor: Int) {
            if (idx < 0 || idx >= pixels.size) return
            if (visited[idx]) return
            val c = pixels[idx]
            // Doit ressembler au fond détecté (évite d'aspirer la voiture par teinte)
            if (distance(c, seedColor) > SEED_TOLERANCE) return
            // Doit rester continu avec le pixel d'où l'on vient
            if (distance(c, parentColor) > STEP_TOLERANCE) return
            visited[idx] = true
            stackIdx[sp++] = idx
        }

        // Amorçage : tous les pixels du cadre
        for (x in 0 until w) { push(x, pixels[x]); push((h - 1) * w + x, pixels[(h - 1) * w + x]) }
        for (y in 0 until h) { val a = y * w; push(a, pixels[a]); val b = a + w - 1; push(b, pixels[b]) }

        while (sp > 0) {
            val idx = stackIdx[--sp]
            val c = pixels[idx]
            // Only alpha is zeroed. Neighbours are compared against the unmodified colour c.
            pixels[idx] = c and 0x00FFFFFF
            cleared++
            val x = idx % w
            val y = idx / w
            if (x > 0) push(idx - 1, c)
            if (x < w - 1) push(idx + 1, c)
            if (y > 0) push(idx - w, c)
            if (y < h - 1) push(idx + w, c)
        }

        // For a 100×100 image, more than 9700 cleared pixels means the original is kept.
        if (cleared > pixels.size * MAX_CLEARED_RATIO) return source
        result.setPixels(pixels, 0, w, 0, 0, w, h)
        return result
    }

    /**
     * Sum of absolute RGB differences, from 0 to 765. Alpha is ignored.
     */
    private fun distance(a: Int, b: Int): Int =
        abs(Color.red(a) - Color.red(b)) +
            abs(Color.green(a) - Color.green(b)) +
            abs(Color.blue(a) - Color.blue(b))

    private fun downscale(src: Bitmap): Bitmap {
        val longest = maxOf(src.width, src.height)
        if (longest <= MAX_DIMENSION) return src
        // For example, 2048×1536 gives a scale of 0.5, which yields 1024×768.
        val scale = MAX_DIMENSION.toFloat() / longest
        return try {
            Bitmap.createScaledBitmap(
                src,
                (src.width * scale).toInt().coerceAtLeast(1),
                (src.height * scale).toInt().coerceAtLeast(1),
                true
            )
        } catch (e: Throwable) {
            src
        }
    }
}
