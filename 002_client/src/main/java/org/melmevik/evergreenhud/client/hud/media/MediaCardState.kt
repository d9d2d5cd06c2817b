package org.melmevik.evergreenhud.client.hud.media

import org.melmevik.compose.render.PolyBitmap

// A snapshot of the current media session shown by the card.
data class MediaCardState(
    val title: String,
    val artist: String,
    val playing: Boolean,
    val positionMs: Long,
    val lengthMs: Long,
    val canPrevious: Boolean,
    val canNext: Boolean,
    val canToggle: Boolean,
    val art: PolyBitmap?,
    val artAccent: Int?,
)
