package org.melmevik.evergreenhud.client.utils

import net.kyori.adventure.text.Component as AdventureComponent
import org.melmevik.oneconfig.api.hud.v1.TextRun
import org.melmevik.oneconfig.api.hud.v1.toTextRuns
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.internal.legacy.chat.Component

/**
 * Flattens a platform text [Component] into [TextRun]s, falling back to a single unstyled run
 * of its plain text when it can't be wrapped.
 */
internal fun Component.toTextRuns(): List<TextRun> {
    // If wrapping doesn't produce an Adventure Component, the plain text becomes one unstyled run,
    // and empty text yields no runs.
    val adventure = Platform.compatibility().wrapPlatformComponent(this) as? AdventureComponent
        ?: return m_30058393().takeIf { it.isNotEmpty() }?.let { listOf(TextRun(it)) } ?: emptyList()
    return adventure.toTextRuns()
}
