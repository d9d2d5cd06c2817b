/*
 * Builds and caches each profile's crosshair textures. get turns the profile's settings and the
 * requested scale into a Key and returns the cached CrosshairTexture when that Key is equal;
 * otherwise build scales the pixel grid, paints the rings, optionally computes an outline and
 * uploads each layer through upload. The cache is keyed by profile.key, so each profile holds at
 * most one entry, and any replaced or removed entry has its texture closed.
 */
package org.melmevik.crosshair.render

import kotlin.math.roundToInt

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_66554568

import org.melmevik.crosshair.PolyCrosshair
import org.melmevik.crosshair.config.CrosshairCircles
import org.melmevik.crosshair.config.CrosshairPixels
import org.melmevik.crosshair.config.CrosshairProfile

/**
 * Pixel texture cache.
 *
 * Each config profile's pixel art and circle rings are scaled up by an integer
 * factor and uploaded as textures under their own `polycrosshair` resource
 * locations:
 *
 * - **Art** — the logo and its circles, as authored.
 * - **Mask** — the *silhouette*: the same grid with the circles painted flat white.
 * - **Outline** — white around the perimeter. Present only while the outline
 *   toggle is on and something is visible.
 *
 * The textures are rebuilt only when the profile's cache key changes; otherwise
 * the cached textures are returned.
 */
object CrosshairTextures {

    /**
     * Holds every input that changes the output, so with data-class equality any change, such as
     * scale going from 2 to 3, is a cache miss.
     */
    private data class Key(
        val image: String,
        val circles: String,
        val cells: Int,
        val scale: Int,
        val stretch: Boolean,
        val outlineEnabled: Boolean,
        val thickness: Float,
    )
    private class Entry(val key: Key, val texture: CrosshairTexture)

    /**
     * Maps profile.key to its latest Entry, and a new build replaces the old one.
     */
    private val cache = HashMap<String, Entry>()

    /**
     * @return the profile's textures for [scale] texels per cell, or `null` when
     * it draws nothing or failed to build.
     */
    fun get(profile: CrosshairProfile, scale: Int): CrosshairTexture? {
        /**
         * Null settings collapse to fixed defaults, so two profiles with the same unset settings
         * produce equal keys.
         */
        val key = Key(
            profile.image.get() ?: "", profile.circles.get() ?: "", profile.grid.cells,
            scale, profile.resizeStretch.get() == true,
            profile.outlineEnabled.get() == true, profile.outlineThickness.get() ?: 0f,
        )
        /**
         * On a key match the cached texture is returned without reading the pixels again.
         */
        cache[profile.key]?.let { if (it.key == key) return it.texture }

        val pixels = profile.pixels()
        val rings = profile.circles()
        /**
         * When there is nothing to draw, any cached texture is dropped and closed, so a stale one
         * cannot be returned later.
         */
        if (pixels.isEmpty() && rings.isEmpty) {
            cache.remove(profile.key)?.texture?.close()
            return null
        }

        /**
         * On failure the error is logged and null is returned, and the old cache entry stays, so
         * the next call sees a differing key and tries again.
         */
        return runCatching { build(profile.key, pixels, rings, key) }
            .onFailure { PolyCrosshair.LOGGER.error("failed to build crosshair textures for '{}'", profile.key, it) }
            .getOrNull()
            ?.also { cache.put(profile.key, Entry(key, it))?.texture?.close() }
    }

    private fun build(id: String, pixels: CrosshairPixels, rings: CrosshairCircles, key: Key): CrosshairTexture {
        // The mask paints rings in opaque white (0xFFFFFFFF), so circles fade the outline fully
        // where they cover it.
        val art = pixels.scaled(key.scale).also { rings.paint(it, key.scale) }
        val silhouette = pixels.silhouette().scaled(key.scale).also { rings.paint(it, key.scale, 0xFFFFFFFF.toInt()) }
        val outline = if (key.outlineEnabled) {
            outline(pixels, rings, silhouette, key.thickness, key.scale)
        } else {
            null
        }
        return CrosshairTexture(
            upload("${id}_art", art),
            upload("${id}_mask", silhouette),
            outline?.let { upload("${id}_outline", it) },
        )
    }

    /**
     * the outline of the logo grown by [thickness], combined with the circles'
     * ring coverage, faded out where the silhouette is opaque.
     * `null` = nothing visible.
     */
    private fun outline(
        pixels: CrosshairPixels,
        rings: CrosshairCircles,
        silhouette: CrosshairPixels,
        thickness: Float,
        scale: Int,
    ): CrosshairPixels? {
        val logoOutline = pixels.outline(thickness, scale)
        // With no rings, the logo outline from pixels.outline is returned unchanged.
        if (rings.isEmpty) return logoOutline

        val coverage = rings.coverage(scale, thickness)
        val result = CrosshairPixels(silhouette.size)
        var visible = false
        for (i in result.argb.indices) {
            // A pixel on the logo outline counts as full strength; any other pixel takes the
            // rings' coverage value.
            val ring = if (logoOutline != null && logoOutline.argb[i] != 0) 1f else coverage[i]
            // fade by the silhouette's opacity at this pixel
            val level = ring * (1f - silhouette.argb[i].ushr(24) / 255f)
            if (level <= 0f) continue
            // For example, coverage 1 with silhouette alpha 128 gives level 1 × (1 − 128/255) ≈
            // 0.498, so alpha is 127 and the pixel is 0x7FFFFFFF.
            val alpha = (level * 255f).roundToInt()
            result.argb[i] = (alpha shl 24) or 0x00ffffff
            visible = true
        }
        // The result is null when every pixel faded to zero.
        return if (visible) result else null
    }

    private fun upload(id: String, pixels: CrosshairPixels): CrosshairTexture.Layer {
        val texture = C_66554568(pixels.toImage())
        val identifier = C_22168528("polycrosshair", id)
        Minecraft.m_20213497().m_65924382().m_33729172(identifier, texture)
        // pixels.size is used for both width and height, so each layer is treated as square.
        return CrosshairTexture.Layer(identifier, texture, pixels.size, pixels.size)
    }
}
