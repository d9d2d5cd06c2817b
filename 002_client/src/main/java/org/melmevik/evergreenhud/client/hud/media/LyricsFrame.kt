package org.melmevik.evergreenhud.client.hud.media

import org.melmevik.compose.render.PolyBitmap

/** Everything needed to draw one frame. */
internal data class LyricsFrame(
    val width: Float,
    val height: Float,
    val marks: List<GlyphMark>,
    val fontName: String?,
    val shadow: Boolean,
    val pop: Float,
    val art: PolyBitmap?,
    val credit: String?,
    val creditColor: Int,
)
