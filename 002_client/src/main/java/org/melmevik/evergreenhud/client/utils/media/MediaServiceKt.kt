@file:JvmName("MediaServiceKt")

package org.melmevik.evergreenhud.client.utils.media

import org.melmevik.compose.render.PolyBitmap
import kotlin.math.ceil

// Longest side of the downscaled grid the blur works on.
private const val BLUR_MAX_SIDE = 128

/**
 * The integer factor by which [blurSource] shrinks [art] so that its longest side is at most
 * [BLUR_MAX_SIDE]; never less than 1.
 */
internal fun blurFactor(art: PolyBitmap): Int =
    ceil(maxOf(art.width, art.height).toFloat() / BLUR_MAX_SIDE).toInt().coerceAtLeast(1)

/**
 * Shrinks [art] to a small working grid with a premultiplied box filter, at most
 * [BLUR_MAX_SIDE] on the longest axis with the aspect ratio kept. Averaging premultiplied
 * pixels keeps transparent edges from turning dark.
 */
fun blurSource(art: PolyBitmap): BlurSource {
    // For example 500x300 gives factor ceil(500/128) = 4 and a 125x75 grid.
    val factor = blurFactor(art)
    val width = (art.width / factor).coerceAtLeast(1)
    val height = (art.height / factor).coerceAtLeast(1)
    val out = FloatArray(width * height * 4)
    // The factor can exceed the short side, for example 1000x2 gives factor 8. Clamping keeps
    // reads inside the image, and count then matches the real box size.
    val boxWidth = minOf(factor, art.width)
    val boxHeight = minOf(factor, art.height)
    val count = boxWidth * boxHeight
    for (y in 0 until height) {
        for (x in 0 until width) {
            val dst = (y * width + x) * 4
            for (sy in 0 until boxHeight) {
                for (sx in 0 until boxWidth) {
                    // Any leftover columns or rows past the last full box are ignored. For
                    // example, width 129 with factor 2 drops the last column.
                    val src = ((y * boxHeight + sy) * art.width + x * boxWidth + sx) * 4
                    val a = (art.pixels[src + 3].toInt() and 255) / 255f
                    for (c in 0 until 3) {
                        // Colour is multiplied by alpha before averaging, so the output is
                        // premultiplied.
                        out[dst + c] += (art.pixels[src + c].toInt() and 255) * a / count
                    }
                    out[dst + 3] += a * 255f / count
                }
            }
        }
    }
    return BlurSource(art, width, height, out)
}
