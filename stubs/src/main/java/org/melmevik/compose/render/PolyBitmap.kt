/* Stand-in for the maker's compose library's bitmap (not fetched): RGBA8 pixels, decoded with ImageIO. */
package org.melmevik.compose.render

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/** [pixels] holds [width] x [height] pixels row by row, 4 bytes each (R, G, B, A), not premultiplied. */
class PolyBitmap(val width: Int, val height: Int, val pixels: ByteArray) {
    companion object {
        /** Decodes PNG/JPEG/GIF/BMP bytes; throws when they are no image or an empty one. */
        fun decode(bytes: ByteArray): PolyBitmap {
            val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: throw IllegalArgumentException("not an image")
            require(image.width > 0 && image.height > 0) { "empty image" }
            val argb = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
            val out = ByteArray(argb.size * 4)
            for ((i, c) in argb.withIndex()) {
                out[i * 4] = (c shr 16).toByte()
                out[i * 4 + 1] = (c shr 8).toByte()
                out[i * 4 + 2] = c.toByte()
                out[i * 4 + 3] = (c ushr 24).toByte()
            }
            return PolyBitmap(image.width, image.height, out)
        }
    }
}
