/*
 * Holds a square crosshair as a row-major ARGB IntArray, with alpha in the top byte, and converts
 * it to and from base64 PNG, BufferedImage and a packed one-bit-per-pixel code. Reads outside the
 * grid return 0 and writes there are dropped, which the resize and outline loops rely on to clip
 * without their own bounds checks. Copies, resizes, scales, silhouettes and outlines always come
 * back as new instances, while clear and copyFrom change this grid's array in place. The
 * companion's factories return null on unreadable input, and load falls back to a blank grid of
 * the requested size.
 */
package org.melmevik.crosshair.config

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Base64
import java.util.zip.InflaterInputStream
import javax.imageio.ImageIO
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * The array is stored as given, so a caller who passes one shares it with this grid; pixel (x, y)
 * lives at index y * size + x.
 */
class CrosshairPixels(val size: Int, val argb: IntArray = IntArray(size * size)) {

    init {
        // A mismatched array is rejected up front, e.g. size 15 needs exactly 225 entries.
        require(argb.size == size * size) { "expected ${size * size} pixels for a ${size}x$size grid, got ${argb.size}" }
    }

    operator fun get(x: Int, y: Int): Int = if (inBounds(x, y)) argb[y * size + x] else 0

    operator fun set(x: Int, y: Int, color: Int) {
        if (inBounds(x, y)) argb[y * size + x] = color
    }

    fun inBounds(x: Int, y: Int) = x in 0 until size && y in 0 until size

    /**
     * Any nonzero alpha counts as opaque, so alpha 1 qualifies; isEmpty, silhouette and outline
     * use the same test.
     */
    fun isOpaque(x: Int, y: Int) = get(x, y) ushr 24 != 0

    fun isEmpty() = argb.none { it ushr 24 != 0 }

    fun clear() = argb.fill(0)

    fun copy() = CrosshairPixels(size, argb.copyOf())

    fun copyFrom(other: CrosshairPixels) {
        // A grid of another size is centred without stretching, cropped or padded with
        // transparency, so this grid's own size never changes.
        if (other.size == size) other.argb.copyInto(argb)
        else other.resized(size, stretch = false).argb.copyInto(argb)
    }

    fun resized(newSize: Int, stretch: Boolean): CrosshairPixels {
        if (newSize == size) return copy()
        val out = CrosshairPixels(newSize)
        if (stretch) {
            for (y in 0 until newSize) {
                // Samples the source at each target pixel's centre: growing 15 to 31, y = 0 reads
                // row 0 (0.24) and y = 30 reads row 14 (14.76), with minOf guarding the last row.
                val sy = minOf(size - 1, ((y + 0.5f) * size / newSize).toInt())
                for (x in 0 until newSize) {
                    val sx = minOf(size - 1, ((x + 0.5f) * size / newSize).toInt())
                    out[x, y] = this[sx, sy]
                }
            }
        } else {
            // Centres the old grid: 15 to 31 gives offset 8, placing pixels at 8..22; 31 to 15
            // gives -8, and set drops what lands outside, keeping source rows 8..22.
            val offset = ((newSize - size) / 2f).roundToInt()
            for (y in 0 until size) for (x in 0 until size) out[x + offset, y + offset] = this[x, y]
        }
        return out
    }

    fun toImage(): BufferedImage {
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        img.setRGB(0, 0, size, size, argb, 0, size)
        return img
    }

    /**
     * Same PNG encoding as toPngBytes, wrapped in standard base64, the form fromBase64 and load
     * read back.
     */
    fun toBase64(): String {
        val out = ByteArrayOutputStream()
        ImageIO.write(toImage(), "png", out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    fun toPngBytes(): ByteArray {
        val out = ByteArrayOutputStream()
        ImageIO.write(toImage(), "png", out)
        return out.toByteArray()
    }

    // opaque pixels turned white, everything else transparent
    fun silhouette(): CrosshairPixels {
        val out = CrosshairPixels(size)
        for (i in argb.indices) if (argb[i] ushr 24 != 0) out.argb[i] = 0xFFFFFFFF.toInt()
        return out
    }

    // nearest-neighbour scale to factor times the resolution
    fun scaled(factor: Int): CrosshairPixels {
        if (factor == 1) return copy()
        val hi = size * factor
        val out = CrosshairPixels(hi)
        // Each source pixel fills a factor-by-factor block; with factor 3, hi-res x 0..2 all read
        // source x 0.
        for (y in 0 until hi) for (x in 0 until hi) out.argb[y * hi + x] = this[x / factor, y / factor]
        return out
    }

    // white ring around the opaque pixels in a fresh buffer at s times the resolution.
    // null when the radius is too small, nothing is opaque or nothing was drawn.
    fun outline(thickness: Float, s: Int): CrosshairPixels? {
        val radius = thickness * s
        if (radius < 0.5f) return null
        val hi = size * s
        // shape marks the upscaled opaque blocks and grown those blocks dilated by radius; the
        // ring is grown minus shape.
        val shape = BooleanArray(hi * hi)
        val grown = BooleanArray(hi * hi)
        var any = false
        for (y in 0 until size) for (x in 0 until size) {
            if (!isOpaque(x, y)) continue
            any = true
            val bx = x * s; val by = y * s
            for (dy in 0 until s) {
                val row = (by + dy) * hi + bx
                for (dx in 0 until s) shape[row + dx] = true
            }
        }
        if (!any) return null
        val reach = ceil(radius).toInt()
        for (y in 0 until size) for (x in 0 until size) {
            if (!isOpaque(x, y)) continue
            val bx = x * s; val by = y * s
            // Scans reach pixels past every block edge; ox and oy are the distance outside the
            // block, 1 for the first pixel beyond it, which gives the growth rounded corners.
            for (dy in -reach until s + reach) {
                val ty = by + dy
                if (ty !in 0 until hi) continue
                // With thickness 1 and s 4 the radius is 4: an offset of (4, 0) is kept, but the
                // diagonal (3, 3) is dropped since 18 > 16.
                val oy = if (dy < 0) -dy else if (dy >= s) dy - s + 1 else 0
                for (dx in -reach until s + reach) {
                    val tx = bx + dx
                    if (tx !in 0 until hi) continue
                    val ox = if (dx < 0) -dx else if (dx >= s) dx - s + 1 else 0
                    if (ox == 0 && oy == 0) grown[ty * hi + tx] = true
                    else if ((ox * ox + oy * oy).toFloat() <= radius * radius) grown[ty * hi + tx] = true
                }
            }
        }
        val out = CrosshairPixels(hi)
        var drew = false
        // Only grown pixels outside the shape are painted, so the ring never covers the crosshair
        // itself.
        for (i in grown.indices) if (grown[i] && !shape[i]) {
            out.argb[i] = 0xFFFFFFFF.toInt()
            drew = true
        }
        return if (drew) out else null
    }

    companion object {
        const val DEFAULT =
            "iVBORw0KGgoAAAANSUhEUgAAAA8AAAAPCAYAAAA71pVKAAAAGUlEQVR42mNgGH7gPxAMd83/iQCjATYkAQAXJEO9Ljp2dQAAAABJRU5ErkJggg=="

        const val ELYTRA =
            "iVBORw0KGgoAAAANSUhEUgAAAA8AAAAPCAYAAAA71pVKAAAAS0lEQVR4Xs2LQQ4AIAjD+P+nNVyIFpjxYtxt7Wb2TYYItxEOqhN7wA0sTLlcwJTLBUy5XMCUywVMuRZ0Z/YSXp09pwP5FpfdQLn3mcK+xzn5e4m4AAAAAElFTkSuQmCC"

        // base64 PNG to pixels, or null when it can't be read or isn't square
        fun fromBase64(base64: String): CrosshairPixels? = try {
            ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(base64)))?.let(::fromImage)
        } catch (e: Exception) {
            null
        }

        // Decode a Lunar code "<prefix>-<size>-<base64>": the payload is a bit per pixel,
        // optionally deflated; when inflating fails the raw bytes are used as is.
        fun fromLunar(code: String): CrosshairPixels? = runCatching {
            // A limit of 3 keeps any dashes inside the base64 part; a missing part throws, and
            // runCatching turns that into null.
            val parts = code.trim().split('-', limit = 3)
            val size = parts[1].toInt()
            if (size !in 1..GridSize.MAX) return null
            // Decoding stops at the first non-base64 character, which drops '=' padding and any
            // trailing text.
            val packed = Base64.getDecoder().decode(parts[2].takeWhile { it.isLetterOrDigit() || it == '+' || it == '/' })
            // One bit per pixel rounded up to whole bytes: size 15 needs 225 bits, so 29 bytes.
            val needed = (size * size + 7) / 8
            // Bytes that aren't deflated make the inflater throw, which falls back to the raw
            // bytes; inflating never reads more than needed.
            val bits = runCatching { InflaterInputStream(packed.inputStream()).use { it.readAtMost(needed) } }.getOrDefault(packed)
            if (bits.size * 8 < size * size) return null
            // Bits are read least significant first within each byte, in row-major order, and each
            // set bit becomes opaque white.
            CrosshairPixels(size).also { out ->
                for (i in 0 until size * size) if (bits[i / 8].toInt() shr (i % 8) and 1 != 0) out.argb[i] = 0xFFFFFFFF.toInt()
            }
        }.getOrNull()

        private fun InputStream.readAtMost(limit: Int): ByteArray {
            val buf = ByteArray(limit)
            var n = 0
            while (n < limit) {
                // read may return fewer bytes than asked for, so this loops until the limit or end
                // of stream and trims the buffer to what arrived.
                val r = read(buf, n, limit - n)
                if (r < 0) break
                n += r
            }
            return buf.copyOf(n)
        }

        fun fromImage(img: BufferedImage): CrosshairPixels? {
            // Empty or non-square images are rejected; getRGB writes straight into the new grid's
            // array as ARGB.
            if (img.width <= 0 || img.width != img.height) return null
            return CrosshairPixels(img.width).also { out ->
                img.getRGB(0, 0, img.width, img.height, out.argb, 0, img.width)
            }
        }

        fun load(base64: String, size: Int, stretch: Boolean = false): CrosshairPixels {
            // An unreadable string gives a blank grid of the requested size; a grid of another
            // size is resized, centred unless stretch is set.
            val loaded = fromBase64(base64) ?: return CrosshairPixels(size)
            return if (loaded.size == size) loaded else loaded.resized(size, stretch)
        }

        // a fully transparent crosshair of the given size as base64 PNG
        fun empty(size: Int) = CrosshairPixels(size).toBase64()
    }
}
