package org.melmevik.evergreenhud.client.hud.media

/**
 * A data class, so instances with equal fields are equal and hash alike.
 */
private data class CutoutKey(val cx: Float, val cy: Float, val playing: Boolean, val material: Boolean)
