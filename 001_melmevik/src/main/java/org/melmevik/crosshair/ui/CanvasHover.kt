/*
 * Shared hover-owner slot that dispose effects compare by identity before clearing.
 */
package org.melmevik.crosshair.ui

/**
 * Tracks which editor canvas currently owns the hover; [owner] is null while no canvas does.
 */
internal object CanvasHover {
    @JvmField
    @Volatile
    var owner: Any? = null
}
