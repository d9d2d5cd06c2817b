/*
 * Connects crosshair config to a Compose editor. A disposable effect copies a Property's updates
 * into a MutableState, a draw helper paints a pixel grid plus optional circles scaled to the
 * canvas, and a popup wraps the color picker.
 */
package org.melmevik.crosshair.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import java.util.function.Predicate
import org.melmevik.crosshair.config.CrosshairCircles
import org.melmevik.crosshair.config.CrosshairPixels
import org.melmevik.oneconfig.api.config.v1.Property
import org.melmevik.oneconfig.internal.ui.components.settings.ColorPickerModel
import org.melmevik.oneconfig.internal.ui.components.settings.ColorPickerPopup

/**
 * Stores the pushed value in the state so readers recompose, then always returns false.
 */
private fun <T> observeValueUpdate(value: MutableState<T>, o: T): Boolean {
    value.value = o
    return false
}

private fun <T> DisposableEffectScope.observeEffect(
    observe: Property<T>,
    valueDelegate: MutableState<T>
): DisposableEffectResult {
    return run {
        // Kept in one val so that onDispose removes the same instance that was registered.
        val cbk = Predicate<T> {
            observeValueUpdate(valueDelegate, it)
        }
        observe.addCallback(cbk)
        onDispose { observe.removeCallback(cbk) }
    }
}

private fun DrawScope.favoritePreview(pixels: CrosshairPixels, circles: CrosshairCircles?) {
    // Cells span the canvas width, so a 64-wide canvas over a 16-cell grid gives 4-unit squares.
    val pixelSize = this.size.width / pixels.size
    for (y in 0 until pixels.size) {
        for (x in 0 until pixels.size) {
            val argb = pixels[x, y]
            // Cells whose top byte, the alpha, is zero are skipped, so transparent pixels draw
            // nothing.
            if (argb ushr 24 == 0) continue
            val color = Color(argb)
            drawRect(
                color = color,
                topLeft = Offset(x * pixelSize, y * pixelSize),
                size = Size(pixelSize, pixelSize)
            )
        }
    }
    // Circles are scaled by their own size, not by the pixel grid's size.
    circles?.let { drawShapes(it.list, this.size.width / it.size) }
}

@Composable
private fun penColorPopup(penColorModel: ColorPickerModel, expanded: MutableState<Boolean>) {
    // Remembered so the same lambdas survive recomposition. Color changes are ignored, and only
    // dismissal acts, by clearing expanded.
    val onColorChange = remember { { _: Any? -> } }
    val onDismiss = remember {
        {
            expanded.value = false
        }
    }
    ColorPickerPopup(penColorModel, onColorChange, onDismiss, false)
}
