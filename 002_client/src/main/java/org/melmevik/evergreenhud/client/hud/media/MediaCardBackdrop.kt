package org.melmevik.evergreenhud.client.hud.media

import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyColor

// Background of the media card: an optional fill colour plus optional blurred album art drawn into artBounds.
data class MediaCardBackdrop(
    val bounds: Rect,
    val radius: Float,
    val color: PolyColor?,
    val art: PolyBitmap?,
    val artBlur: Float,
    val artAlpha: Float,
    val artBounds: Rect = bounds,
    // Bit mask of the rounded corners; 15 sets all four bits.
    val roundedCorners: Int = 15,
)
