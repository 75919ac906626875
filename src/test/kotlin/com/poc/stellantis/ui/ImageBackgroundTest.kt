/*
 * Exercises ImageBackground.removeUniformBackground on small ARGB_8888 bitmaps drawn pixel by
 * pixel. On a near-white gradient with a red square, the background must become transparent while
 * the square and the source bitmap stay unchanged. On a grey ramp, clearing must stop where the
 * colour strays too far from the corner's. Uniform images and images under 4 pixels on a side come
 * back as the same instance. An image whose corner is already partly transparent keeps its pixels.
 */
package com.poc.stellantis.ui

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageBackgroundTest {

    /** Fond blanc (légèrement dégradé) avec un carré rouge au centre. */
    private fun picture(w: Int = 20, h: Int = 20, square: Boolean = true): Bitmap {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        for (x in 0 until w) for (y in 0 until h) {
            // The square covers x and y from 6 to 13, so (5,10) is background and (10,10) is red.
            val inSquare = square && x in 6..13 && y in 6..13
            // The background changes by one step per pixel; for example, (19,19) is
            // rgb(236,236,250), and it is still expected to clear.
            b.setPixel(x, y, if (inSquare) Color.RED else Color.rgb(255 - x, 255 - y, 250))
        }
        return b
    }

    @Test fun backgroundClearedShapeKept() {
        val src = picture()
        val out = ImageBackground.removeUniformBackground(src)
        assertNotSame(src, out)
        assertEquals(0, Color.alpha(out.getPixel(0, 0)))
        assertEquals(0, Color.alpha(out.getPixel(19, 19)))
        assertEquals(0, Color.alpha(out.getPixel(5, 10)))
        assertEquals(Color.RED, out.getPixel(10, 10))
        assertEquals(Color.rgb(255, 255, 250), src.getPixel(0, 0))  // source intacte
        // Dégradé doux vers le sombre : arrêté par l'écart à la couleur du fond
        val ramp = picture(square = false).apply {
            // Each column darkens by 12: x=3 gives 219 and x=4 gives 207, and clearing must stop
            // between the two.
            for (x in 0 until 20) for (y in 0 until 20) setPixel(x, y, Color.rgb(255 - 12 * x, 255 - 12 * x, 255 - 12 * x))
        }
        val r = ImageBackground.removeUniformBackground(ramp)
        assertEquals(0, Color.alpha(r.getPixel(3, 10)))
        assertEquals(255, Color.alpha(r.getPixel(4, 10)))
    }

    @Test fun uniformOrTinyImageReturnedAsIs() {
        // Without the square, the gentle gradient counts as uniform, so the very same bitmap must
        // be returned.
        val uniform = picture(square = false)
        assertSame(uniform, ImageBackground.removeUniformBackground(uniform))
        // Moins de 4 px de côté : rendue telle quelle, même avec un motif
        val tall = picture(3, 10, square = false).apply { setPixel(1, 5, Color.RED) }
        assertSame(tall, ImageBackground.removeUniformBackground(tall))
        val wide = picture(10, 3, square = false).apply { setPixel(5, 1, Color.RED) }
        assertSame(wide, ImageBackground.removeUniformBackground(wide))
    }

    @Test fun alreadyTransparentCornerLeavesPixelsUntouched() {
        // Coin déjà (partiellement) transparent, couleur proche du fond
        val src = picture().apply { setPixel(0, 0, Color.argb(200, 255, 255, 250)) }
        val out = ImageBackground.removeUniformBackground(src)
        // (1,1) keeps its colour at full alpha, so no background was cleared.
        assertEquals(Color.rgb(254, 254, 250), out.getPixel(1, 1))
        assertEquals(Color.RED, out.getPixel(10, 10))
    }
}
