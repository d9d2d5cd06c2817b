/*
 * Declares file-private layout constants for the direction HUD; as private const values they are
 * inlined and visible only in this file.
 */
package org.melmevik.evergreenhud.client.hud.direction

private const val FONT = 8f

private const val LINE = 10f

private const val LABEL = 24f

private const val TICK_INTERVAL = 15

private const val TICK_STRIP = 0.3f

private const val MINOR_TICK = 0.5f

private const val FADE_START = 0.55f

private const val PREVIEW_BEARING = 22.5f

private const val BEARING_STEP_PIXELS = 0.5f

private const val DEFAULT_WIDTH = 140f

private const val DEFAULT_HEIGHT = 24f
