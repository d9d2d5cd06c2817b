/*
 * Provides building blocks for the crosshair editor screen: a themed card listing the editor's
 * input hints, a pair of helpers that turn a pixel grid plus circle set into one favorite string
 * and back, and a drawing routine for vector shapes. favoriteOf and splitFavorite must agree on
 * the "|" separator, and splitFavorite splits at its first occurrence only. drawShapes turns
 * cell-unit coordinates into canvas pixels by multiplying by the cell size.
 */
package org.melmevik.crosshair.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.crosshair.config.Circle
import org.melmevik.crosshair.config.CrosshairCircles
import org.melmevik.crosshair.config.CrosshairPixels
import org.melmevik.crosshair.config.Line
import org.melmevik.crosshair.config.VectorShape
import org.melmevik.oneconfig.internal.ui.components.Text
import org.melmevik.oneconfig.internal.ui.themes.LocalTheme

// Separator between the pixel part and the circle part of a favorite string.
private const val FAV_SEP = "|"

// The keyboard shortcuts listed in the shortcut overlay, as (keys, description) pairs.
private val SHORTCUTS = listOf(
    "Tap" to "Place/remove a pixel",
    "Hold" to "Perfect Symmetry",
    "Hold+Double-tap" to "Perfect Symmetry one or two directions only",
    "Hold+r/g/b/k" to "Symmetric color",
    "Double-tap+r/g/b/k" to "Side color",
    "Double-tap" to "Same pixel + same color, on same side(s)",
    "Right tap" to "Color pick (takes effect on next tap)",
)

/**
 * A floating, theme-styled card listing the editor's keyboard shortcuts.
 */
@Composable
private fun ShortcutOverlay(modifier: Modifier = Modifier) {
    // Colors and shape come from the current composition's theme, so the card restyles whenever
    // the theme changes.
    val theme = LocalTheme.current
    // Clip, background and border share the same popup shape, so the corners match; padding comes
    // last, so it sits inside the border.
    Column(
        modifier = modifier
            .clip(theme.popupShape)
            .background(theme.popupBackground, theme.popupShape)
            .border(1.dp, theme.borderColor, theme.popupShape)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Rows follow the list's order, one row per pair.
        for ((keys, what) in SHORTCUTS) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(keys, color = theme.textColor, fontSize = 12.sp)
                Text(what, color = theme.textColorSecondary, fontSize = 12.sp)
            }
        }
    }
}

/** Packs a favorite into one string: "pixels|circles" (or just "pixels" if there are no circles). */
private fun favoriteOf(pixels: CrosshairPixels, circles: CrosshairCircles): String {
    val pix = pixels.toBase64()
    // Leaving out the separator when there are no circles keeps a circle-free favorite identical
    // to the bare pixel string.
    return if (circles.isEmpty()) pix else pix + FAV_SEP + circles.encode()
}

/** Inverse of [favoriteOf]: returns (pixels, circles) where the circles part may be empty. */
private fun splitFavorite(entry: String): Pair<String, String> {
    val i = entry.indexOf(FAV_SEP)
    // Example: "AAA|xyz" gives ("AAA", "xyz"), "AAA" gives ("AAA", "") and "AAA|" also gives
    // ("AAA", "").
    return if (i < 0) entry to "" else entry.substring(0, i) to entry.substring(i + 1)
}

/** Draws the vector shapes (circles/lines); their coordinates are in cell units, scaled by [cell]. */
private fun DrawScope.drawShapes(shapes: List<VectorShape>, cell: Float) {
    // Shapes are drawn in list order, so later ones paint over earlier ones.
    for (s in shapes) when (s) {
        is Circle -> {
            val c = Color(s.color)
            // Every length is scaled by cell: with cell 8, radius 2 becomes 16 px and thickness
            // 0.5 becomes a 4 px stroke centered on the circle's path.
            val r = s.radius * cell
            val center = Offset(s.x * cell, s.y * cell)
            drawCircle(c, radius = r, center = center, style = Stroke(width = s.thickness * cell))
        }
        is Line -> {
            // Both endpoints and the stroke width use the same cell scaling as circles.
            drawLine(
                Color(s.color),
                Offset(s.x1 * cell, s.y1 * cell), Offset(s.x2 * cell, s.y2 * cell),
                strokeWidth = s.thickness * cell,
            )
        }
    }
}
