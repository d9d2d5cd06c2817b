package org.melmevik.evergreenhud.client.hud.media

// A merge group's union in card coordinates, and the bit mask of the corners that stay rounded.
data class MergedPiece(val artBounds: Rect, val roundedCorners: Int)
