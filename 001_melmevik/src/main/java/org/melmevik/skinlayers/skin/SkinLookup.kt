/*
 * Outcome of SkinImages.read: Pending is retried later, Loaded carries pixels, and Unusable is
 * remembered by SkinMeshCache.
 */
package org.melmevik.skinlayers.skin

import org.melmevik.skinlayers.mesh.SkinPixels

/** The state of a skin's pixels. */
sealed interface SkinLookup {
    /** The image behind the skin isn't available yet. */
    data object Pending : SkinLookup

    data class Loaded(val pixels: SkinPixels) : SkinLookup

    data object Unusable : SkinLookup
}
