package org.melmevik.evergreenhud.client.hud.media

// How the media card is drawn; seekWidth is a fraction of the card's width.
data class MediaCardStyle(
    val showArt: Boolean,
    val showTimes: Boolean,
    val seekPosition: Int,
    val seekWidth: Float,
    val seekStyle: Int,
    val buttonStyle: Int,
    val cutoutGlyph: Boolean,
    val bounce: Boolean,
    val artRadius: Float,
    val colors: MediaCardColors,
)
