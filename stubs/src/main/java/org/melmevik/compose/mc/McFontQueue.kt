/* Stand-in for the maker's Compose layer's game-font access (the library is not fetched): the game font's copy. */
package org.melmevik.compose.mc

import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.melmevik.compose.render.FontManager

/** The game's font as the HUDs draw it: a 9-unit line with 7-unit capitals at scale 1. */
object McFontQueue {
    /** cap height over size of the copy served for the game's font (DejaVu Sans) */
    private const val CAP_RATIO = 0.729f
    private val typeface by lazy { FontManager.fontData("Minecraft")?.let { FontMgr.default.makeFromData(org.jetbrains.skia.Data.makeFromBytes(it)) } }

    /** the font at [scale] */
    fun font(scale: Float): Font = Font(typeface, 7f / CAP_RATIO * scale)

    /** width of [text] at [scale], in units */
    fun measureTextWidth(text: String, scale: Float): Float = if (text.isEmpty()) 0f else font(scale).measureTextWidth(text)
}
