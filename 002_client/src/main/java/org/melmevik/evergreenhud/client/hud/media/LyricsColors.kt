package org.melmevik.evergreenhud.client.hud.media

import org.melmevik.compose.render.PolyColor

/** The three lyric colors. */
internal data class LyricsColors(val sung: PolyColor, val unsung: PolyColor, val other: PolyColor)
