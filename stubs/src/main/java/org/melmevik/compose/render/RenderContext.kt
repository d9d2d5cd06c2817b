/* Stand-in for the maker's Compose layer's drawing context (the library is not fetched). */
package org.melmevik.compose.render

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import java.awt.Shape

/** Draws on a Compose [DrawScope] in canvas units (the scope is already scaled to them). */
class RenderContext(val scope: DrawScope) {
    private val canvas get() = scope.drawContext.canvas

    fun save() = canvas.save()

    fun restore() = canvas.restore()

    fun translate(x: Float, y: Float) = canvas.translate(x, y)

    fun scale(sx: Float, sy: Float) = canvas.scale(sx, sy)

    /** a filled rectangle, rounded by [radius] */
    fun rect(x: Float, y: Float, w: Float, h: Float, color: PolyColor, radius: Float = 0f) =
        scope.drawRoundRect(color.compose, Offset(x, y), Size(w, h), CornerRadius(radius))

    /** a rectangle outline [thickness] wide, centred on the edge, rounded by [radius] */
    fun rectStroke(x: Float, y: Float, w: Float, h: Float, color: PolyColor, thickness: Float, radius: Float) =
        scope.drawRoundRect(color.compose, Offset(x, y), Size(w, h), CornerRadius(radius), Stroke(thickness))
}

/** Fills an AWT [shape] (its own winding rule) in [color]. */
fun RenderContext.fillShape(shape: Shape, color: PolyColor) = fillPath(PolyPath().apply { addShape(shape) }, color)
