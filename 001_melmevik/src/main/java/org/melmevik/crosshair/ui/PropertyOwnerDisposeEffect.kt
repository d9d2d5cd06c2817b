/*
 * Compose disposal hook that clears the shared hover owner only when this property still holds it,
 * so a claim made since by another owner survives.
 */
package org.melmevik.crosshair.ui

import androidx.compose.runtime.DisposableEffectResult
import org.melmevik.oneconfig.api.config.v1.Property

/** Releases the canvas hover when it is still owned by [prop]. */
class PropertyOwnerDisposeEffect(
    private val prop: Property<Any?>,
) : DisposableEffectResult {
    override fun dispose() {
        if (CanvasHover.owner === prop) CanvasHover.owner = null
    }
}
