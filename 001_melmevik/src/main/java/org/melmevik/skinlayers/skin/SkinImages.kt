/*
 * Turns a skin's image into a SkinLookup, taking it from the loaded texture when that is a
 * C_63022874 and otherwise decoding the skin's resource. Only 64x64 images pass, and their pixels
 * are copied out.
 */
package org.melmevik.skinlayers.skin

import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_63022874
import org.melmevik.skinlayers.SkinLayers
import org.melmevik.skinlayers.mesh.SkinPixels

/**
 * Reads the pixels behind a skin, from its loaded texture or from its resource.
 */
object SkinImages {
    private const val SKIN_SIZE = 64

    /** The skin's pixels, pending while its texture has no image yet, unusable if unreadable or not 64x64. */
    fun read(skin: C_22168528): SkinLookup {
        val client = Minecraft.m_20213497()
        val texture = client.m_65924382().m_17123242(skin)
        val image = if (texture is C_63022874) {
            // No image on this texture yet, so try again later.
            (texture as SkinTextureImageAccess).image() ?: return SkinLookup.Pending
        } else {
            // Otherwise read the image straight from the skin's resource.
            runCatching {
                // use closes the stream, and a thrown exception or a null from ImageIO.read both
                // end as Unusable.
                client.m_11332062().m_47960211(skin).m_96038928().use { ImageIO.read(it) }
            }
                .onFailure { SkinLayers.LOGGER.debug("No readable image behind skin {}", skin, it) }
                .getOrNull() ?: return SkinLookup.Unusable
        }
        // An image of any other size, such as 64x32, counts as Unusable rather than Pending.
        if (image.width != SKIN_SIZE || image.height != SKIN_SIZE) return SkinLookup.Unusable
        return SkinLookup.Loaded(snapshot(image))
    }

    private fun snapshot(image: BufferedImage): SkinPixels {
        val pixels = IntArray(image.width * image.height)
        // Packed ARGB ints are stored row by row, so pixel (x, y) lands at index y * 64 + x.
        image.getRGB(0, 0, image.width, image.height, pixels, 0, image.width)
        return SkinPixels(image.width, image.height, pixels)
    }
}
