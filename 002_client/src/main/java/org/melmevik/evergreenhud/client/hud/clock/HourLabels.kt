/*
 * Caches a PolyFont keyed by name, size and FontManager.revision, and remeasures every hour label
 * only when one of those changes.
 */
package org.melmevik.evergreenhud.client.hud.clock

import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyFont

internal class HourLabels {
    private var font: PolyFont? = null
    private var fontName: String? = null
    private var revision = -1
    /**
     * Entry i holds the width of HOUR_LABELS[i]; every entry is zero until font first runs.
     */
    val widths = FloatArray(HOUR_LABELS.size)

    fun font(name: String?, size: Float): PolyFont {
        val cached = font
        if (cached != null && cached.size == size && fontName == name && revision == FontManager.revision) return cached

        // Read before building, so a revision bump during the build forces a rebuild on the next
        // call.
        val rev = FontManager.revision
        val f = name?.let { PolyFont(it, size) } ?: PolyFont.default(size)
        for (i in widths.indices) {
            widths[i] = f.measureTextWidth(HOUR_LABELS[i])
        }
        font = f
        fontName = name
        revision = rev
        return f
    }
}
