package org.melmevik.evergreenhud.client.hud.media

import org.melmevik.compose.render.PolyColor

// Colours used to draw the media card's text, controls and accent.
data class MediaCardColors(
    val title: PolyColor,
    val artist: PolyColor,
    val time: PolyColor,
    val controls: PolyColor,
    val glyph: PolyColor,
    val accent: PolyColor,
)
