/*
 * Color-picker callback that converts a Compose color to packed ARGB and writes it into the pen
 * color setting.
 */
package org.melmevik.crosshair.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import org.melmevik.crosshair.config.ModConfig

/** Stores a picked color as the pen color. */
internal object PenColorSetter : (Color) -> Unit {
    override fun invoke(color: Color) {
        ModConfig.penColor.set(color.toArgb())
    }
}
