package org.melmevik.evergreenhud.client.hud.media

// An axis-aligned rectangle by its edges.
data class Rect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top

    companion object {
        fun makeXYWH(x: Float, y: Float, w: Float, h: Float) = Rect(x, y, x + w, y + h)

        fun makeWH(w: Float, h: Float) = Rect(0f, 0f, w, h)
    }
}
