/*
 * Mirrors a OneConfig property's value into Compose state, attaching a listener while the
 * composable is active and detaching it on disposal or when a different property is passed.
 */
package org.melmevik.crosshair.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.melmevik.oneconfig.api.config.v1.Property

/**
 * Bridges OneConfig's observe/removeListener API into a Compose-friendly State.
 * Whenever `property.get()` changes (because the value changed elsewhere, or
 * because we wrote to it), the returned state updates and Compose recomposes
 * anything reading from it.
 */
@Composable
private fun <T> Property<T>.observe(): T {
    // Keyed on the property so switching properties seeds fresh state from the new value.
    val state = remember(this) { mutableStateOf(get()) }
    DisposableEffect(this) {
        val handle = this@observe.observe { newValue -> state.value = newValue }
        // Removing the handle stops a disposed composition's state from receiving further writes.
        onDispose { this@observe.removeListener(handle) }
    }
    // Reading it here makes the caller recompose on each update.
    return state.value
}
