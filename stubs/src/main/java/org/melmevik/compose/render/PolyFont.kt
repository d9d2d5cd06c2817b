/* Stand-in for the maker's Compose layer's font at a size (the library is not fetched). */
package org.melmevik.compose.render

import org.jetbrains.skia.Data
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMetrics
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.Typeface

/** The font [name] from [FontManager] at [size] units; metrics are Skia's (ascent negative). */
class PolyFont(val name: String, val size: Float) {
    private val font: Font by lazy {
        Font(FontManager.fontData(name)?.let { typeface(it) } ?: FontMgr.default.legacyMakeTypeface("", org.jetbrains.skia.FontStyle.NORMAL), size)
    }

    val metrics: FontMetrics get() = font.metrics

    private companion object {
        fun typeface(bytes: ByteArray): Typeface? = FontMgr.default.makeFromData(Data.makeFromBytes(bytes))
    }
}
