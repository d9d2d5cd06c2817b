/* Stand-in for the maker's Compose layer's drawing calls beyond shapes (the library is not fetched): on the Skia canvas. */
package org.melmevik.compose.render

import androidx.compose.ui.graphics.nativeCanvas
import java.util.Collections
import java.util.WeakHashMap
import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ClipMode
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorFilter
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PaintStrokeCap
import org.jetbrains.skia.PaintStrokeJoin
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.RRect
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.melmevik.compose.mc.McFontQueue

private val RenderContext.native: Canvas get() = scope.drawContext.canvas.nativeCanvas

/** the last canvas texts drawn, as "text #aarrggbb", for the host to print (the game records its draws the same way) */
private val drawn = java.util.ArrayDeque<String>()

private fun record(text: String, argb: Int) = synchronized(drawn) {
    if (drawn.size >= 4096) drawn.removeFirst()
    drawn.addLast("$text #%08x".format(argb))
}

/** the canvas texts drawn since the last call, oldest first */
fun takeDrawnCanvasTexts(): List<String> = synchronized(drawn) { drawn.toList().also { drawn.clear() } }

private fun paint(argb: Int) = Paint().apply { color = argb; isAntiAlias = true }

/** Draws what follows at [alpha] (0..1) until the matching [RenderContext.restore]. */
fun RenderContext.saveLayerAlpha(alpha: Float) {
    native.saveLayer(null, Paint().apply { this.alpha = (alpha.coerceIn(0f, 1f) * 255f).toInt() })
}

fun RenderContext.clipRect(x: Float, y: Float, w: Float, h: Float) {
    native.clipRect(Rect.makeXYWH(x, y, w, h), ClipMode.INTERSECT, true)
}

fun RenderContext.clipRRect(x: Float, y: Float, w: Float, h: Float, radius: Float) {
    native.clipRRect(RRect.makeXYWH(x, y, w, h, radius), ClipMode.INTERSECT, true)
}

private val images: MutableMap<PolyBitmap, Image> = Collections.synchronizedMap(WeakHashMap())

/** Draws the part ([u0], [v0])..([u1], [v1]) (fractions) of [bitmap] into the box, multiplied by [tint]. */
fun RenderContext.image(bitmap: PolyBitmap, x: Float, y: Float, w: Float, h: Float, u0: Float, v0: Float, u1: Float, v1: Float, tint: PolyColor) {
    val image = images.getOrPut(bitmap) {
        Image.makeRaster(ImageInfo(bitmap.width, bitmap.height, ColorType.RGBA_8888, ColorAlphaType.UNPREMUL), bitmap.pixels, bitmap.width * 4)
    }
    val paint = Paint().apply { colorFilter = ColorFilter.makeBlend(tint.argb, BlendMode.MODULATE) }
    val src = Rect(u0 * bitmap.width, v0 * bitmap.height, u1 * bitmap.width, v1 * bitmap.height)
    native.drawImageRect(image, src, Rect.makeXYWH(x, y, w, h), SamplingMode.LINEAR, paint, true)
}

fun RenderContext.fillPath(path: PolyPath, color: PolyColor) {
    native.drawPath(path.skia.snapshot(), paint(color.argb))
}

/** [text] in [font] with its baseline at [baselineY] */
fun RenderContext.text(text: String, x: Float, baselineY: Float, color: PolyColor, font: PolyFont) = renderer.text(text, x, baselineY, color.argb, font)

/** [text] in the game's font at [scale], its 9-unit line's top at [topY]; with the game's shadow */
fun RenderContext.mcText(text: String, x: Float, topY: Float, argb: Int, shadow: Boolean, scale: Float) {
    // the game draws colours with an alpha below 4 opaque
    val color = if (argb ushr 24 < 4) argb or 0xFF000000.toInt() else argb
    val font = McFontQueue.font(scale)
    record(text, color)
    if (shadow) native.drawString(text, x + scale, topY + 8f * scale, font, paint((color and 0xFF000000.toInt()) or ((color and 0xFCFCFC) shr 2)))
    native.drawString(text, x, topY + 7f * scale, font, paint(color))
}

/** lower-level calls on the same canvas */
val RenderContext.renderer: Renderer get() = Renderer(native)

class Renderer internal constructor(private val canvas: Canvas) {
    fun text(text: String, x: Float, baselineY: Float, argb: Int, font: PolyFont) {
        record(text, argb)
        canvas.drawString(text, x, baselineY, font.skia, paint(argb))
    }

    /** clips to the polygon of ([x], [y]) pairs */
    fun clipPolygon(points: FloatArray) {
        canvas.clipPath(polyline(points, true), ClipMode.INTERSECT, true)
    }

    /** a line through ([x], [y]) pairs; [cap] and [join] as java.awt.BasicStroke numbers them */
    fun strokePolyline(points: FloatArray, closed: Boolean, argb: Int, width: Float, cap: Int, join: Int) {
        canvas.drawPath(polyline(points, closed), paint(argb).apply {
            mode = PaintMode.STROKE
            strokeWidth = width
            strokeCap = PaintStrokeCap.entries[cap]
            strokeJoin = arrayOf(PaintStrokeJoin.MITER, PaintStrokeJoin.ROUND, PaintStrokeJoin.BEVEL)[join]
        })
    }

    private fun polyline(points: FloatArray, closed: Boolean) = PathBuilder().apply {
        for (i in points.indices step 2) if (i == 0) moveTo(points[0], points[1]) else lineTo(points[i], points[i + 1])
        if (closed) closePath()
    }.detach()
}

private val skiaFonts: MutableMap<PolyFont, Font> = Collections.synchronizedMap(WeakHashMap())

internal val PolyFont.skia: Font
    get() = skiaFonts.getOrPut(this) {
        Font(FontManager.fontData(name)?.let { FontMgr.default.makeFromData(org.jetbrains.skia.Data.makeFromBytes(it)) }, size)
    }

fun PolyFont.measureTextWidth(text: String): Float = if (text.isEmpty()) 0f else skia.measureTextWidth(text)

/** the same colour at alpha [alpha] (0..255) */
fun PolyColor.withAlpha(alpha: Int): PolyColor = PolyColor((alpha.coerceIn(0, 255) shl 24) or (rawArgb and 0xFFFFFF), chroma, chromaSpeed)

/** the colour moved [amount] (0..1) of the way to white */
fun PolyColor.lighten(amount: Float): PolyColor {
    fun ch(shift: Int) = ((rawArgb shr shift and 0xFF) + (255 - (rawArgb shr shift and 0xFF)) * amount).toInt().coerceIn(0, 255) shl shift
    return PolyColor((rawArgb and 0xFF000000.toInt()) or ch(16) or ch(8) or ch(0), chroma, chromaSpeed)
}

val PolyColor.Companion.WHITE: PolyColor get() = PolyColor(-1)

/** bumped when fonts are loaded again (the served fonts never change, so it stays 0) */
val FontManager.revision: Int get() = 0
