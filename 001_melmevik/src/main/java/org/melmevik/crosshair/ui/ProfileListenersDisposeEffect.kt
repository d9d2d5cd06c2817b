/*
 * Compose disposal hook that removes a profile's listeners. The grid listener is removed from
 * gridSize, and the same image listener is removed from both image and circles.
 */
package org.melmevik.crosshair.ui

import androidx.compose.runtime.DisposableEffectResult
import java.util.function.Predicate
import org.melmevik.crosshair.config.CrosshairProfile

/** Detaches the grid and image listeners from the profile's properties. */
class ProfileListenersDisposeEffect(
    private val profile: CrosshairProfile,
    private val gridListener: Predicate<Any?>,
    private val imageListener: Predicate<Any?>,
) : DisposableEffectResult {
    override fun dispose() {
        profile.gridSize.removeCallback(gridListener)
        profile.image.removeCallback(imageListener)
        profile.circles.removeCallback(imageListener)
    }
}
