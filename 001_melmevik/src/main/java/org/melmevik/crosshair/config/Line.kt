/*
 * Models one straight stroke of a vector crosshair, with its bounding box, its distance from a
 * point, and transforms that each return a new Line. It also encodes the line as a colon-separated
 * string for storage.
 */
package org.melmevik.crosshair.config

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

data class Line(val x1: Float, val y1: Float, val x2: Float, val y2: Float, override val thickness: Float, override val color: Int) :
    VectorShape {

    override val minX get() = min(x1, x2)
    override val minY get() = min(y1, y2)
    override val maxX get() = max(x1, x2)
    override val maxY get() = max(y1, y2)

    /** length of the line */
    val length: Float get() = sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1))

    override fun distanceTo(px: Float, py: Float): Float {
        val dx = x2 - x1
        val dy = y2 - y1
        val len = sqrt(dx * dx + dy * dy)
        // A zero-length line returns infinity, so it is never the closest shape to any point.
        if (len == 0f) return Float.POSITIVE_INFINITY
        val along = ((px - x1) * dx + (py - y1) * dy) / len
        val across = abs((px - x1) * dy - (py - y1) * dx) / len
        // The distance from the centre line, as for a circle's ring: for (0,0)-(10,0) and point
        // (5,3), along is 5, across is 3 and the end term is max(-5,-5) = -5, so the result is 3;
        // point (11,0) gives 1.
        return max(across, max(-along, along - len))
    }

    override fun scaled(k: Float) = Line(x1 * k, y1 * k, x2 * k, y2 * k, thickness * k, color)
    override fun moved(offset: Float) = Line(x1 + offset, y1 + offset, x2 + offset, y2 + offset, thickness, color)
    override fun flippedX(edge: Float) = copy(x1 = edge - x1, x2 = edge - x2)
    override fun flippedY(edge: Float) = copy(y1 = edge - y1, y2 = edge - y2)
    /**
     * Unsigned hex keeps colors with the high bit set positive, so -1 is written as ffffffff.
     */
    override fun encode() = "$x1:$y1:$x2:$y2:$thickness:${color.toUInt().toString(16)}"
}
