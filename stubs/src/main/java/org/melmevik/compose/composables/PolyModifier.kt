/* Stand-in for the maker's Compose layer's modifier chain (the library is not fetched). */
package org.melmevik.compose.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.compose.layout.PolyAlign
import org.melmevik.compose.render.PolyColor

/** A chain of layout elements, read outermost first; margins go outside everything else. */
interface PolyModifier {
    val elements: List<Element> get() = emptyList()

    sealed interface Element
    data class Size(val w: Float, val h: Float) : Element
    data class Height(val h: Float) : Element
    data class Padding(val l: Float, val t: Float, val r: Float, val b: Float) : Element
    data class Margin(val l: Float, val t: Float, val r: Float, val b: Float) : Element
    data class Align(val align: PolyAlign) : Element
    data class Background(val color: PolyColor, val radius: Float) : Element

    companion object : PolyModifier
}

private class Chain(override val elements: List<PolyModifier.Element>) : PolyModifier

fun PolyModifier.then(element: PolyModifier.Element): PolyModifier = Chain(elements + element)

fun PolyModifier.size(w: Float, h: Float): PolyModifier = then(PolyModifier.Size(w, h))

fun PolyModifier.height(h: Float): PolyModifier = then(PolyModifier.Height(h))

fun PolyModifier.padding(left: Float, top: Float, right: Float, bottom: Float): PolyModifier =
    then(PolyModifier.Padding(left, top, right, bottom))

fun PolyModifier.margin(left: Float = 0f, top: Float = 0f, right: Float = 0f, bottom: Float = 0f): PolyModifier =
    then(PolyModifier.Margin(left, top, right, bottom))

fun PolyModifier.align(align: PolyAlign): PolyModifier = then(PolyModifier.Align(align))

fun PolyModifier.background(color: PolyColor, radius: Float = 0f): PolyModifier = then(PolyModifier.Background(color, radius))

/** How the enclosing node places a child that asks for an alignment (set by NodeBox / NodeRow). */
internal val LocalAlign = compositionLocalOf<(PolyAlign) -> Modifier> { { Modifier } }

/** The chain as a Compose modifier, in canvas units (dp). */
@Composable
internal fun PolyModifier.toModifier(): Modifier {
    val align = LocalAlign.current
    val ordered = elements.filterIsInstance<PolyModifier.Margin>() + elements.filterNot { it is PolyModifier.Margin }
    return ordered.fold(Modifier as Modifier) { m, e ->
        when (e) {
            is PolyModifier.Size -> m.size(e.w.dp, e.h.dp)
            is PolyModifier.Height -> m.height(e.h.dp)
            is PolyModifier.Padding -> m.padding(e.l.coerceAtLeast(0f).dp, e.t.coerceAtLeast(0f).dp, e.r.coerceAtLeast(0f).dp, e.b.coerceAtLeast(0f).dp)
            is PolyModifier.Margin -> m.padding(e.l.coerceAtLeast(0f).dp, e.t.coerceAtLeast(0f).dp, e.r.coerceAtLeast(0f).dp, e.b.coerceAtLeast(0f).dp)
            is PolyModifier.Align -> m.then(align(e.align))
            is PolyModifier.Background -> m.background(e.color.compose, RoundedCornerShape(e.radius.dp))
        }
    }
}
