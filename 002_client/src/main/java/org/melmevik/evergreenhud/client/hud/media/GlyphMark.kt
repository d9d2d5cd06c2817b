/*
 * Immutable record of one glyph's text, placement, width and scale, plus its base, sung, progress
 * and glow values.
 */
package org.melmevik.evergreenhud.client.hud.media

internal data class GlyphMark(
    val text: String,
    val cx: Float,
    val baseline: Float,
    val width: Float,
    val scale: Float,
    val base: Int,
    val sung: Int,
    val progress: Float,
    val glow: Float,
)
