/*
 * Contract for a drawable vector shape: stroke thickness, a packed int color, a bounding box, a
 * distance query, and transforms that each return a VectorShape, plus string encoding.
 */
package org.melmevik.crosshair.config

sealed interface VectorShape {
    val thickness: Float
    val color: Int

    val minX: Float
    val minY: Float
    val maxX: Float
    val maxY: Float

    fun distanceTo(px: Float, py: Float): Float
    fun scaled(k: Float): VectorShape
    fun moved(offset: Float): VectorShape
    fun flippedX(edge: Float): VectorShape
    fun flippedY(edge: Float): VectorShape

    fun encode(): String
}
