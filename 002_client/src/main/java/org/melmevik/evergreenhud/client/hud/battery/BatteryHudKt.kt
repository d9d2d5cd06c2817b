@file:JvmName("BatteryHudKt")

package org.melmevik.evergreenhud.client.hud.battery

import org.melmevik.evergreenhud.client.utils.battery.Battery

/** Gap between the battery icon and its text. */
internal const val TEXT_GAP = 3f

/** The label's font size at a scale of 1. */
internal const val FONT_SIZE = 8f

/** The vanilla font's fixed glyph height, used to centre Minecraft-font text. */
internal const val MC_INK_HEIGHT = 7f

/** The blank space vanilla's font draws after the last glyph, removed before centring. */
internal const val MC_TRAILING_SPACE = 1f

/** Padding the layout applies before any user padding, at a scale of 1. */
internal const val BASE_PADDING = 1f

/** Opacity of the icon's outline against its plates. */
internal const val OUTLINE_ALPHA = .5f

/**
 * 72% and not charging. This battery is shown by editor previews and when the real battery is
 * unknown while editing.
 */
internal val EXAMPLE = Battery.ManualBattery(72, false, 8_040, false)
