/*
 * Holds a crosshair as a list of vector shapes placed in a square frame of side size, and converts
 * that list to and from a semicolon-separated string. The load method decodes a stored string and,
 * when it was written at another frame size, resizes it by scaling or by a centring shift. Both
 * renderers walk each shape's clamped bounding box at a texel scale and turn the distance from
 * each texel centre into a coverage value. The paint method blends shape colours into an ARGB
 * buffer, while coverage keeps only the strongest value per texel in a float mask.
 */
package org.melmevik.crosshair.config

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A crosshair stored as its raw circles and lines instead of a rasterised bitmap, so it can be drawn at any
 * resolution with anti-aliased strokes.
 *
 * The encoding is owned here too. [decode]/[encode] are the circles-and-lines codec, and `null` from [decode] means
 * the string is empty or not readable as vector data.
 */
class CrosshairCircles(
    /** The side length of the square frame the stored shape coordinates live in. */
    val size: Int,
    val list: MutableList<VectorShape> = ArrayList(),
) {
    val isEmpty: Boolean get() = list.isEmpty()

    /**
     * The new list holds the same shape objects, so adding or removing shapes in the copy leaves
     * this list unchanged.
     */
    fun copy() = CrosshairCircles(size, list.toMutableList())

    /**
     * A copy expressed at [newSize]. Stretching rescales every shape by the size ratio, so the mark keeps its own
     * proportions; otherwise every shape is shifted by half the size difference (rounded to a whole pixel), so it
     * keeps its pixel size and stays centred.
     */
    fun resized(newSize: Int, stretch: Boolean): CrosshairCircles {
        if (newSize == size) return copy()
        val moved = if (stretch) {
            // For example, going from 16 to 32 gives a factor of 2, so every shape doubles in
            // position and extent.
            val factor = newSize.toFloat() / size
            list.map { it.scaled(factor) }
        } else {
            // For example, going from 16 to 21 gives 2.5, which rounds to a 3-pixel shift, while
            // going from 16 to 15 gives -0.5, which rounds to 0 and leaves shapes in place.
            val shift = ((newSize - size) / 2f).roundToInt().toFloat()
            list.map { it.moved(shift) }
        }
        return CrosshairCircles(newSize, moved.toMutableList())
    }

    /** The compact string form: the size followed by each shape, separated by `;`. No shapes encodes as `""`. */
    fun encode(): String =
        if (list.isEmpty()) ""
        else "$size;" + list.joinToString(";") { it.encode() }

    /**
     * Paints every shape into [target], which must be the [size] × [size] frame this models at [scale] texels per unit,
     * blending each stroke over what is already there.
     *
     * [override], when given, paints every stroke in that one colour instead of its own.
     */
    fun paint(target: CrosshairPixels, scale: Int, override: Int? = null) {
        for (shape in list) {
            // A shape's own alpha still applies unless the override colour carries its own alpha.
            val value = override ?: shape.color
            forEachTexel(shape, scale, grow = 0f) { index, coverage ->
                target.argb[index] = over(target.argb[index], value, coverage)
            }
        }
    }

    /**
     * The single-channel coverage of every shape at [scale] texels per unit into a ([size] × [scale])² bitmap, keeping
     * the highest coverage per texel. [grow] swells the stroke in unscaled pixels.
     */
    fun coverage(scale: Int, grow: Float): FloatArray {
        // The mask is row-major, indexed as y times the side in texels plus x, the same layout
        // forEachTexel reports.
        val out = FloatArray(size * scale * size * scale)
        for (shape in list) {
            forEachTexel(shape, scale, grow) { index, coverage ->
                if (coverage > out[index]) out[index] = coverage
            }
        }
        return out
    }

    /** The texels a stroke covers and how solidly, narrowed to its bounds and fading over one texel at the edges. */
    private inline fun forEachTexel(shape: VectorShape, scale: Int, grow: Float, block: (Int, Float) -> Unit) {
        val pixels = size * scale
        val half = (shape.thickness / 2f + grow) * scale
        // A zero-thickness stroke with no growth covers nothing and is skipped.
        if (half <= 0f) return
        val fade = half + 1f
        // The box is widened by the half-width plus one texel so the fading rim is included, then
        // clamped to the frame.
        val x0 = floor(shape.minX * scale - fade).toInt().coerceAtLeast(0)
        val x1 = ceil(shape.maxX * scale + fade).toInt().coerceAtMost(pixels - 1)
        val y0 = floor(shape.minY * scale - fade).toInt().coerceAtLeast(0)
        val y1 = ceil(shape.maxY * scale + fade).toInt().coerceAtMost(pixels - 1)
        // Strokes narrower than one texel never reach full coverage. For example, a half-width of
        // 0.25 caps coverage at 0.5.
        val solid = min(1f, half * 2f)
        for (py in y0..y1) {
            val fy = (py + 0.5f) / scale
            for (px in x0..x1) {
                val dist = shape.distanceTo((px + 0.5f) / scale, fy) * scale
                // For example, with a half-width of 2, a distance of 1.5 clamps to 1, a distance
                // of 2 gives 0.5, and a distance of 2.5 gives 0 and is skipped.
                val coverage = (half - dist + 0.5f).coerceIn(0f, solid)
                if (coverage > 0f) block(py * pixels + px, coverage)
            }
        }
    }

    companion object {
        /**
         * Decodes the compact form written by [encode]. A null result means the string is empty or could not be
         * parsed as vector data.
         */
        fun decode(encoded: String): CrosshairCircles? {
            if (encoded.isEmpty()) return null
            return try {
                val parts = encoded.split(";")
                // The first field is the frame size. Each later field is a colon-separated shape
                // whose last value is a hex colour, parsed as a Long so that values with a high
                // alpha byte still fit before being narrowed to Int.
                val size = parts[0].toInt()
                val list = parts.drop(1).map { part ->
                    val f = part.split(":")
                    when (f.size) {
                        5 -> Circle(f[0].toFloat(), f[1].toFloat(), f[2].toFloat(), f[3].toFloat(), f[4].toLong(16).toInt())
                        6 -> Line(f[0].toFloat(), f[1].toFloat(), f[2].toFloat(), f[3].toFloat(), f[4].toFloat(), f[5].toLong(16).toInt())
                        else -> throw IllegalArgumentException(part)
                    }
                }
                CrosshairCircles(size, list.toMutableList())
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Restores a stored string expressed at [size], resizing it with [resized] when it was written at another
         * size. An unreadable string yields an empty set at [size].
         */
        fun load(encoded: String, size: Int, stretch: Boolean = false): CrosshairCircles {
            val circles = decode(encoded) ?: return CrosshairCircles(size)
            return if (circles.size == size) circles else circles.resized(size, stretch)
        }

        /**
         * Performs source-over blending of straight-alpha colours. For example, an opaque source
         * at coverage 0.5 over a transparent pixel gives sa 0.5, da 0, alpha 128, and the source's
         * own channels.
         */
        private fun over(dst: Int, src: Int, coverage: Float): Int {
            val sa = ((src ushr 24) / 255f) * coverage
            if (sa <= 0f) return dst
            val da = ((dst ushr 24) / 255f) * (1f - sa)
            val oa = sa + da
            val a = (oa * 255f).roundToInt().coerceIn(0, 255)

            fun ch(shift: Int): Int {
                val s = ((src ushr shift) and 0xFF) * sa
                val d = ((dst ushr shift) and 0xFF) * da
                // Dividing by oa is safe because sa is positive here. The result is the
                // alpha-weighted average of the two channels.
                return ((s + d) / oa).roundToInt().coerceIn(0, 255)
            }
            return (a shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
        }
    }
}
