/*
 * Pairs artwork with its width, height and float pixel data.
 */
package org.melmevik.evergreenhud.client.utils.media

import org.melmevik.compose.render.PolyBitmap

class BlurSource(
    val art: PolyBitmap,
    val width: Int,
    val height: Int,
    val pixels: FloatArray,
)
