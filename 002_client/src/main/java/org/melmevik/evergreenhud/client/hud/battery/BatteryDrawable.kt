package org.melmevik.evergreenhud.client.hud.battery

import androidx.compose.runtime.Composable
import java.awt.BasicStroke
import java.awt.Shape
import java.awt.geom.Area
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import org.melmevik.compose.composables.NodeCanvas
import org.melmevik.compose.composables.PolyModifier
import org.melmevik.compose.composables.size
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.fillShape

// A battery icon: rounded body outline, a small nub on the right and a charge fill
// whose width follows the percentage. While charging, a lightning bolt is drawn over
// the fill with a gap cut through the fill around it.

/** Battery size at scale 1. */
const val CELL_WIDTH = 24f
const val CELL_HEIGHT = 11f

/**
 * Body, NUB_GAP and NUB_WIDTH add up to exactly CELL_WIDTH: 22 + 0.5 + 1.5 = 24.
 */
private const val BODY_WIDTH = CELL_WIDTH - 2f
private const val BODY_RADIUS = 2.5f
private const val RING = 1f
private const val FILL_INSET = RING + 1f
private const val FILL_RADIUS = 1f
private const val MIN_FILL = 1.5f
private const val NUB_GAP = 0.5f
private const val NUB_WIDTH = 1.5f
private const val NUB_HEIGHT = 5f

// Lightning-bolt polygon as (x, y) pairs in the unit square, scaled to
// BOLT_WIDTH x BOLT_HEIGHT. BOLT_CUTOUT is the width of the gap cut into the fill
// around the bolt.
private const val BOLT_WIDTH = 5f
private const val BOLT_HEIGHT = 7f
private const val BOLT_CUTOUT = 1.6f
private val BOLT = floatArrayOf(
    0.62f, 0f,
    0f, 0.58f,
    0.45f, 0.58f,
    0.36f, 1f,
    1f, 0.4f,
    0.55f, 0.4f,
)

/**
 * Draws the battery cell scaled to the canvas height. [percent] sets the width of
 * the charge fill; when [bolt] is non-null a lightning bolt in that color is drawn
 * over the fill, with a gap cut through the fill around it. [outline] colors the
 * body and the nub.
 */
@Composable
fun BatteryCell(
    percent: Int,
    fill: PolyColor,
    outline: PolyColor,
    bolt: PolyColor?,
    scale: Float = 1f,
    modifier: PolyModifier = PolyModifier.size(CELL_WIDTH * scale, CELL_HEIGHT * scale),
) {
    NodeCanvas(modifier) { x, y, _, h ->
        val s = h / CELL_HEIGHT
        save()
        translate(x, y)
        scale(s, s)

        // Body outline, stroked along the middle of the ring.
        rectStroke(RING / 2f, RING / 2f, BODY_WIDTH - 1f, CELL_HEIGHT - 1f, outline, RING, 2f)
        // Nub: a filled rounded rect just right of the body, vertically centered.
        rect(BODY_WIDTH + NUB_GAP, (CELL_HEIGHT - NUB_HEIGHT) / 2f, NUB_WIDTH, NUB_HEIGHT, outline, 0.75f)

        val boltShape = if (bolt != null) boltShape() else null
        // Charge fill: grows from the left inset edge with the percentage. MIN_FILL
        // keeps a low charge visible.
        val track = BODY_WIDTH - 2f * FILL_INSET
        // Zero or negative percent draws no fill at all, so MIN_FILL only applies to positive
        // values.
        if (percent > 0) {
            // Fraction of the 18-unit track (22 minus the 2-unit inset on each side): 50% gives 9,
            // 5% gives 0.9 raised to 1.5, and anything over 100 stops at 18.
            val fillW = (track * percent / 100f).coerceIn(MIN_FILL, track)
            if (boltShape == null) {
                rect(FILL_INSET, FILL_INSET, fillW, CELL_HEIGHT - 2f * FILL_INSET, fill, FILL_RADIUS)
            } else {
                // Rounded-rect fill with a stroked halo around the bolt and the bolt
                // itself cut out, drawn as one shape.
                val fillArea = Area(RoundRectangle2D.Float(
                    FILL_INSET, FILL_INSET, fillW, CELL_HEIGHT - 2f * FILL_INSET, FILL_RADIUS * 2f, FILL_RADIUS * 2f))
                // The stroke straddles the bolt edge and removes 0.8 units on each side of it;
                // subtracting the bolt itself next clears the interior the stroke leaves.
                fillArea.subtract(Area(BasicStroke(BOLT_CUTOUT, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND).createStrokedShape(boltShape)))
                fillArea.subtract(Area(boltShape))
                fillShape(fillArea, fill)
            }
        }
        // The bolt is drawn after the fill so it sits on top, and it is drawn even when percent is
        // 0.
        if (bolt != null && boltShape != null) fillShape(boltShape, bolt)

        // Undoes the translate and scale so later drawing is not offset or scaled.
        restore()
    }
}

// The bolt polygon scaled from the unit square and centered on the body.
private fun boltShape(): Shape {
    // Centered on the 22-unit body, not the full cell: x0 = 8.5, y0 = 2.
    val x0 = (BODY_WIDTH - BOLT_WIDTH) / 2f
    val y0 = (CELL_HEIGHT - BOLT_HEIGHT) / 2f
    val path = Path2D.Float()
    var i = 0
    // BOLT holds (x, y) pairs, so the loop steps by two. The first point starts the path and each
    // later one adds an edge.
    while (i < BOLT.size) {
        val px = x0 + BOLT[i] * BOLT_WIDTH
        val py = y0 + BOLT[i + 1] * BOLT_HEIGHT
        if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        i += 2
    }
    path.closePath()
    return path
}
