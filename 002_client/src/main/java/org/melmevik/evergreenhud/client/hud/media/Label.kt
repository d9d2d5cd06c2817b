package org.melmevik.evergreenhud.client.hud.media

import org.melmevik.compose.mc.McFontQueue
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.PolyFont
import org.melmevik.compose.render.RenderContext
import org.melmevik.compose.render.mcText
import org.melmevik.compose.render.measureTextWidth
import org.melmevik.compose.render.renderer
import org.melmevik.compose.render.text
import org.melmevik.evergreenhud.client.utils.capHeight

/**
 * Text drawn with a PolyFont when a font name is set, otherwise with the Minecraft font
 * scaled to size / 9.
 */
internal class Label(val size: Float, val fontName: String?, val shadow: Boolean = false) {
    private val poly = fontName?.let { PolyFont(it, size) }
    private val mcScale = size / 9f

    /**
     * Without a PolyFont, cap height is 7 units of the 9-unit Minecraft font, scaled. For example,
     * size 18 gives 14.
     */
    val capHeight: Float get() = poly?.capHeight ?: (7f * mcScale)

    fun width(text: String): Float =
        poly?.measureTextWidth(text) ?: McFontQueue.measureTextWidth(text, mcScale)

    /** Draws with [baseline] as the text baseline. */
    fun draw(ctx: RenderContext, text: String, x: Float, baseline: Float, color: PolyColor) {
        poly?.let { ctx.text(text, x, baseline, color, it); return }
        // The Minecraft path takes a top position, so the baseline is raised by the scaled cap
        // height.
        ctx.mcText(text, x, baseline - 7f * mcScale, color.argb, shadow, mcScale)
    }

    /** Baseline-anchored draw; with a PolyFont, fully transparent or empty text is skipped. */
    fun draw(ctx: RenderContext, text: String, x: Float, baseline: Float, argb: Int) {
        // The return leaves draw even when the text is skipped, so a PolyFont label never falls
        // back to mcText.
        poly?.let { if (argb ushr 24 != 0 && text.isNotEmpty()) ctx.renderer.text(text, x, baseline, argb, it); return }
        ctx.mcText(text, x, baseline - 7f * mcScale, argb, shadow, mcScale)
    }
}
