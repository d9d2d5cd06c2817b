/* Stand-in for the maker's Compose layer's colour (the library is not fetched). */
package org.melmevik.compose.render

import androidx.compose.ui.graphics.Color

/** An ARGB colour; a chroma colour cycles its hue over time at [chromaSpeed] seconds a turn. */
class PolyColor @JvmOverloads constructor(
    val rawArgb: Int,
    val chroma: Boolean = false,
    val chromaSpeed: Float = 5f,
) {
    /** the colour as drawn now */
    val argb: Int
        get() {
            if (!chroma) return rawArgb
            val hue = (System.currentTimeMillis() % (chromaSpeed * 1000).toLong().coerceAtLeast(1)) / (chromaSpeed * 1000f)
            return (rawArgb and 0xFF000000.toInt()) or (java.awt.Color.HSBtoRGB(hue, 1f, 1f) and 0xFFFFFF)
        }

    /** alpha, 0..255 */
    val alpha: Int get() = rawArgb ushr 24

    fun multiplyAlpha(factor: Float): PolyColor =
        PolyColor(((alpha * factor).toInt().coerceIn(0, 255) shl 24) or (rawArgb and 0xFFFFFF), chroma, chromaSpeed)

    internal val compose: Color get() = Color(argb)

    override fun equals(other: Any?): Boolean =
        other is PolyColor && other.rawArgb == rawArgb && other.chroma == chroma && other.chromaSpeed == chromaSpeed

    override fun hashCode(): Int = rawArgb * 31 + chroma.hashCode()

    override fun toString(): String = "#%08x".format(rawArgb) + if (chroma) " chroma" else ""

    companion object {
        @JvmStatic
        fun rgba(r: Int, g: Int, b: Int, a: Int): PolyColor = PolyColor((a shl 24) or (r shl 16) or (g shl 8) or b)
    }
}
