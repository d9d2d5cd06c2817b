/*
 * Reads texel alpha from a packed ARGB array for the mesher. Coordinates off the texture give
 * alpha 0, so every lookup on a box edge is free of bounds errors.
 */
package org.melmevik.skinlayers.mesh

/**
 * Alpha lookup over a skin texture: a texel is present when its alpha is non-zero and solid when
 * it is fully opaque. Texels outside the texture count as absent.
 */
class SkinPixels(
    val width: Int,
    val height: Int,
    /** ARGB pixels, row-major. */
    private val argb: IntArray,
) {
    fun isPresent(texel: Uv) = alpha(texel) != 0

    fun isSolid(texel: Uv) = alpha(texel) == 0xFF

    private fun alpha(texel: Uv): Int =
        // texels outside the texture are transparent
        if (texel.u < 0 || texel.v < 0 || texel.u >= width || texel.v >= height) {
            0
        } else {
            // ushr 24 gives the unsigned top byte: 0x80FFFFFF has alpha 128, so it is present but
            // not solid.
            argb[texel.v * width + texel.u] ushr 24
        }
}
