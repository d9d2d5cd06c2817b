/*
 * Lets skin texture code hand over its BufferedImage, or null when it has none.
 */
package org.melmevik.skinlayers.skin

import java.awt.image.BufferedImage

/**
 * Exposes the image backing a skin texture, if there is one.
 */
interface SkinTextureImageAccess {

    fun image(): BufferedImage?
}
