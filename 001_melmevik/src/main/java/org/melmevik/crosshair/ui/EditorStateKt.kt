/*
 * Mirror helpers for vector shapes. mirrorShape builds the flipped copies, and removeMirrored
 * reuses those same copies to erase a shape together with its mirrors. Both compare shapes by a
 * rounded value key rather than by object identity.
 */
@file:JvmName("EditorStateKt")

package org.melmevik.crosshair.ui

import kotlin.math.roundToInt
import org.melmevik.crosshair.config.Circle
import org.melmevik.crosshair.config.Line
import org.melmevik.crosshair.config.MirrorMode
import org.melmevik.crosshair.config.VectorShape

/** Resolve [mirror] into the full set of symmetric copies of [shape] (original first). */
fun mirrorShape(shape: VectorShape, mirror: MirrorMode, size: Int): List<VectorShape> {
    val s = size.toFloat()
    val variants = when (mirror) {
        MirrorMode.NONE -> listOf(shape)
        MirrorMode.HORIZONTAL -> listOf(shape, shape.flippedX(s))
        MirrorMode.VERTICAL -> listOf(shape, shape.flippedY(s))
        MirrorMode.QUADRANT -> listOf(
            shape,
            shape.flippedX(s),
            shape.flippedY(s),
            shape.flippedX(s).flippedY(s),
        )
    }
    // Drops copies that coincide, such as a shape centred on the mirror axis that flips onto
    // itself, so it is not returned twice.
    return variants.distinctBy { shapeKey(it) }
}

/** Remove the shape plus any of its symmetric copies from [list] (the eraser). */
fun removeMirrored(list: MutableList<VectorShape>, shape: VectorShape, mirror: MirrorMode, size: Int) {
    val targets = mirrorShape(shape, mirror, size).mapTo(HashSet()) { shapeKey(it) }
    list.removeAll { shapeKey(it) in targets }
}

/**
 * Keys are rounded to thousandths, so tiny float differences introduced by flipping still match.
 */
private fun shapeKey(shape: VectorShape): Any = when (shape) {
    is Circle -> listOf(quantize(shape.x), quantize(shape.y), quantize(shape.radius), quantize(shape.thickness), shape.color)
    // endpoints are unordered (a line drawn right-to-left is the same line), so key as a set
    is Line -> listOf(
        setOf(quantize(shape.x1) to quantize(shape.y1), quantize(shape.x2) to quantize(shape.y2)),
        quantize(shape.thickness),
        shape.color,
    )
}

/**
 * For example, 2.0004 becomes 2000 and 2.0006 becomes 2001.
 */
private fun quantize(v: Float): Int = (v * 1000f).roundToInt()
