/* Stand-in for the maker's Compose layer's path (the library is not fetched): a Skia path. */
package org.melmevik.compose.render

import java.awt.Shape
import java.awt.geom.PathIterator
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.PathFillMode

/** A path of straight and curved segments, filled by [RenderContext.fillPath]. */
class PolyPath {
    internal val skia = PathBuilder()

    fun moveTo(x: Float, y: Float) {
        skia.moveTo(x, y)
    }

    fun lineTo(x: Float, y: Float) {
        skia.lineTo(x, y)
    }

    fun close() {
        skia.closePath()
    }
}

/** Adds an AWT [shape]'s outline (taking its winding rule). */
fun PolyPath.addShape(shape: Shape) {
    val it = shape.getPathIterator(null)
    skia.setFillType(if (it.windingRule == PathIterator.WIND_EVEN_ODD) PathFillMode.EVEN_ODD else PathFillMode.WINDING)
    val c = FloatArray(6)
    while (!it.isDone) {
        when (it.currentSegment(c)) {
            PathIterator.SEG_MOVETO -> skia.moveTo(c[0], c[1])
            PathIterator.SEG_LINETO -> skia.lineTo(c[0], c[1])
            PathIterator.SEG_QUADTO -> skia.quadTo(c[0], c[1], c[2], c[3])
            PathIterator.SEG_CUBICTO -> skia.cubicTo(c[0], c[1], c[2], c[3], c[4], c[5])
            PathIterator.SEG_CLOSE -> skia.closePath()
        }
        it.next()
    }
}
