/* Stand-in for the maker's Compose layer's node composables (the library is not fetched): plain Compose foundation. */
package org.melmevik.compose.composables

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.PolyFont
import org.melmevik.compose.render.RenderContext

/** A box; children asking for an alignment are placed by it, the rest at its top left. */
@Composable
fun NodeBox(modifier: PolyModifier = PolyModifier, content: @Composable () -> Unit) {
    Box(modifier.toModifier()) {
        CompositionLocalProvider(LocalAlign provides { a -> Modifier.align(a.alignment) }) { content() }
    }
}

/** A row with [spacing] units between children; a child's alignment is taken vertically. */
@Composable
fun NodeRow(spacing: Float = 0f, modifier: PolyModifier = PolyModifier, content: @Composable () -> Unit) {
    Row(modifier.toModifier(), horizontalArrangement = Arrangement.spacedBy(spacing.dp)) {
        CompositionLocalProvider(LocalAlign provides { a -> Modifier.align(a.vertical) }) { content() }
    }
}

/** A canvas; [draw] gets a [RenderContext] in canvas units and the node's box (x, y, w, h). */
@Composable
fun NodeCanvas(modifier: PolyModifier, draw: RenderContext.(x: Float, y: Float, w: Float, h: Float) -> Unit) {
    Canvas(modifier.toModifier()) {
        scale(density, density, Offset.Zero) {
            RenderContext(this).draw(0f, 0f, size.width / density, size.height / density)
        }
    }
}

/** Text in the font [fontName] at [size] units, with an optional drop shadow [shadowOffset] units away. */
@Composable
fun NodeText(
    text: String,
    color: PolyColor,
    size: Float,
    shadow: Boolean,
    shadowColor: PolyColor,
    shadowOffset: Float,
    fontName: String,
    modifier: PolyModifier = PolyModifier,
) {
    val density = LocalDensity.current
    BasicText(
        text,
        modifier.toModifier(),
        style = TextStyle(
            color = color.compose,
            fontSize = with(density) { size.dp.toSp() },
            fontFamily = FontManager.family(fontName),
            shadow = if (shadow) Shadow(shadowColor.compose, Offset(shadowOffset, shadowOffset) * density.density) else null,
        ),
    )
}

/**
 * Text as the game's font draws it: a 9-unit line with 7-unit capitals at [scale] 1, and the
 * game's shadow (the colour at a quarter brightness, one unit down and right).
 */
@Composable
fun NodeMcText(text: String, color: PolyColor, shadow: Boolean, scale: Float, modifier: PolyModifier = PolyModifier) {
    val density = LocalDensity.current
    val argb = color.argb
    val shadowArgb = (argb and 0xFF000000.toInt()) or ((argb and 0xFCFCFC) shr 2)
    // The game's font draws capitals from the top of its 9-unit line: the copy's line is moved up by
    // the room its ascent leaves above the capitals, and cut to 9 units.
    val size = MC_CAP / MC_CAP_RATIO * scale
    val metrics = PolyFont(MC_FONT, size).metrics
    val above = (-metrics.ascent - MC_CAP * scale).coerceAtLeast(0f)
    BasicText(
        text,
        modifier.toModifier().layout { measurable, constraints ->
            val placeable = measurable.measure(constraints.copy(maxHeight = Constraints.Infinity))
            layout(placeable.width, (MC_LINE * scale).dp.roundToPx()) { placeable.place(0, -above.dp.roundToPx()) }
        },
        style = TextStyle(
            color = Color(argb),
            fontSize = with(density) { size.dp.toSp() },
            fontFamily = FontManager.family(MC_FONT),
            shadow = if (shadow) Shadow(Color(shadowArgb), Offset(scale, scale) * density.density) else null,
        ),
    )
}

private const val MC_FONT = "Minecraft"
private const val MC_LINE = 9f
private const val MC_CAP = 7f
/** cap height over size of the copy served for the game's font (DejaVu Sans) */
private const val MC_CAP_RATIO = 0.729f
