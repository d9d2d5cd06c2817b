/*
 * A circle outline that can be measured, transformed and serialised through the shared shape
 * contract.
 */
package org.melmevik.crosshair.config

import kotlin.math.abs
import kotlin.math.sqrt

data class Circle(
    val x: Float,
    val y: Float,
    val radius: Float,
    override val thickness: Float,
    override val color: Int,
) : VectorShape {
    override val minX get() = x - radius
    override val minY get() = y - radius
    override val maxX get() = x + radius
    override val maxY get() = y + radius

    override fun distanceTo(px: Float, py: Float): Float {
        val dx = px - x
        val dy = py - y
        // Distance to the ring itself, not the centre: with radius 5, points 2 and 8 units from
        // the centre both give 3.
        return abs(sqrt(dx * dx + dy * dy) - radius)
    }

    /**
     * Thickness is scaled along with position and radius; colour stays unchanged.
     */
    override fun scaled(k: Float) = Circle(x * k, y * k, radius * k, thickness * k, color)
    override fun moved(offset: Float) = copy(x = x + offset, y = y + offset)
    override fun flippedX(edge: Float) = copy(x = edge - x)
    override fun flippedY(edge: Float) = copy(y = edge - y)

    /**
     * Colour is hex with no padding, so 0xFF gives "ff".
     */
    override fun encode() = "$x:$y:$radius:$thickness:${Integer.toHexString(color)}"
}
