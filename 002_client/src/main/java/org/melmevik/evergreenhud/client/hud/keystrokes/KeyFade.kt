package org.melmevik.evergreenhud.client.hud.keystrokes

import androidx.compose.runtime.mutableFloatStateOf

/** Background and text fade state for one key. */
internal class KeyFade {
    /**
     * Both values start at 0f and are Compose state, so writing either one triggers recomposition.
     */
    val bg = mutableFloatStateOf(0f)
    val text = mutableFloatStateOf(0f)
}
