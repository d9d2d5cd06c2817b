/*
 * Compose disposal hook that detaches a single predicate callback from a single property when the
 * effect leaves composition.
 */
package org.melmevik.crosshair.ui

import androidx.compose.runtime.DisposableEffectResult
import java.util.function.Predicate
import org.melmevik.oneconfig.api.config.v1.Property

/** Removes [listener] from the observed property. */
class ObservedPropertyDisposeEffect(
    private val observed: Property<Any?>,
    private val listener: Predicate<Any?>,
) : DisposableEffectResult {
    override fun dispose() {
        observed.removeCallback(listener)
    }
}
