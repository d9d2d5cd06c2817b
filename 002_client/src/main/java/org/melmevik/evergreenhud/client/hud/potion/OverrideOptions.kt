package org.melmevik.evergreenhud.client.hud.potion

import androidx.compose.ui.text.AnnotatedString
import net.kyori.adventure.text.Component
import org.melmevik.oneconfig.api.platform.v1.Platform

/**
 * Resolves a label of any supported type to its plain text.
 */
internal fun labelOf(label: Any): String = when (label) {
    is String -> label
    is AnnotatedString -> label.text
    is Component -> Platform.compatibility().resolveComponent(label)
    else -> label.toString()
}
