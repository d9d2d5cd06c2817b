/*
 * Builds SkinMeshes for a skin once and serves them from one of two caches, with players keyed by
 * skin and arm model and skulls by skin alone. Both lookups get pixels through one shared helper,
 * so a skin found unusable is skipped by both caches.
 */
package org.melmevik.skinlayers.skin

import net.minecraft.unmapped.C_22168528
import org.melmevik.skinlayers.SkinLayers
import org.melmevik.skinlayers.mesh.SkinPixels

/**
 * Caches built meshes per skin, so a skin's voxels are read and turned into compiled
 * geometry once rather than every frame. Player meshes are keyed by skin and arm
 * model. Each cache is bounded, evicting the least recently used entry.
 */
object SkinMeshCache {
    private const val CAPACITY = 64

    /**
     * Data-class equality means one skin gets separate entries for its classic and slim arm
     * models.
     */
    private data class Key(val skin: C_22168528, val slim: Boolean)

    /**
     * Access-ordered map that disposes and drops its least recently used meshes once
     * it holds more than [CAPACITY] entries.
     */
    private class Cache<K> : LinkedHashMap<K, SkinMeshes>(CAPACITY / 2, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<K, SkinMeshes>): Boolean {
            // Runs after each put, so eviction starts only when a 65th entry is added; with access
            // order, the eldest is the entry least recently read or written.
            if (size <= CAPACITY) return false
            eldest.value.dispose()
            return true
        }
    }

    private val players = Cache<Key>()
    private val skulls = Cache<C_22168528>()

    /** Skins that can't be turned into layers, so they're not re-checked every frame. */
    private val unusable = HashSet<C_22168528>()

    /** The cached meshes for a player skin, built on first use, or `null` while its pixels aren't available. */
    fun forPlayer(skin: C_22168528, slim: Boolean): SkinMeshes? {
        // With access order, this get also marks the entry as the most recently used.
        players[Key(skin, slim)]?.let { return it }
        val pixels = pixels(skin) ?: return null
        return SkinMeshes.build(pixels, slim).also { players[Key(skin, slim)] = it }
    }

    /** The cached skull meshes for a skull's skin, or `null` while its pixels aren't available. */
    fun forSkull(skin: C_22168528): SkinMeshes? {
        skulls[skin]?.let { return it }
        val pixels = pixels(skin) ?: return null
        return SkinMeshes.buildSkull(pixels).also { skulls[skin] = it }
    }

    private fun pixels(skin: C_22168528): SkinPixels? {
        if (skin in unusable) return null
        return when (val lookup = SkinImages.read(skin)) {
            is SkinLookup.Loaded -> lookup.pixels

            // Not remembered, so it's asked again next time.
            SkinLookup.Pending -> return null

            SkinLookup.Unusable -> {
                SkinLayers.LOGGER.debug("Skin {} cannot be turned into 3d layers", skin)
                // The set is only ever added to, so the skin stays skipped for as long as the
                // program runs.
                unusable.add(skin)
                return null
            }
        }
    }
}
