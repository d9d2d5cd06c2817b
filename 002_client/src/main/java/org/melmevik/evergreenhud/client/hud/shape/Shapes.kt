package org.melmevik.evergreenhud.client.hud.shape

import java.awt.geom.Ellipse2D
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.RenderContext
import org.melmevik.compose.render.fillShape

/** Fills the ellipse that fits the box at ([x], [y]) of [width] x [height]. */
fun RenderContext.oval(x: Float, y: Float, width: Float, height: Float, color: PolyColor) =
    fillShape(Ellipse2D.Float(x, y, width, height), color)
