/*
 * Declares private constants for this file, among them FILE_CHECK_MS of one second and
 * MAX_FILE_BYTES of 16 MiB (16 × 1024 × 1024 bytes).
 */
package org.melmevik.evergreenhud.client.hud

import org.melmevik.compose.render.PolyColor

private const val FILE_CHECK_MS = 1_000L
private const val MAX_FILE_BYTES = 16L * 1024 * 1024
private const val DEFAULT_SIDE = 48f
private val PLACEHOLDER_COLOR = PolyColor(0x40FFFFFF)
private val PLACEHOLDER_OUTLINE = PolyColor(0x80FFFFFF.toInt())
