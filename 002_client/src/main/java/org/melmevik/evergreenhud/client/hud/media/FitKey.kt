package org.melmevik.evergreenhud.client.hud.media

/**
 * fontName may be null, and null is part of the equality like any other field.
 */
private data class FitKey(val text: String, val fontName: String?, val width: Float, val fullWidth: Float)
