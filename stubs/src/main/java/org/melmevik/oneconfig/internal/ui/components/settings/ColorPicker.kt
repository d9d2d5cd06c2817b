/*
 * Stand-in for the config library's colour picker (the library is not fetched): a hue/saturation/
 * value model, a picker panel (saturation-value square, hue bar, opacity bar) and hex text.
 */
package org.melmevik.oneconfig.internal.ui.components.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.internal.ui.components.Text
import org.melmevik.oneconfig.internal.ui.components.onClick
import org.melmevik.oneconfig.internal.ui.components.rememberInteractionSource
import org.melmevik.oneconfig.internal.ui.themes.LocalTheme

/** The picked colour as hue (0..360), saturation, value and opacity; [alpha] shows the opacity bar. */
class ColorPickerModel(initial: Color, val alpha: Boolean) {
    var hue by mutableFloatStateOf(0f)
    var saturation by mutableFloatStateOf(0f)
    var value by mutableFloatStateOf(0f)
    var opacity by mutableFloatStateOf(1f)

    init {
        val max = maxOf(initial.red, initial.green, initial.blue)
        val d = max - minOf(initial.red, initial.green, initial.blue)
        hue = when {
            d == 0f -> 0f
            max == initial.red -> 60f * (((initial.green - initial.blue) / d + 6f) % 6f)
            max == initial.green -> 60f * ((initial.blue - initial.red) / d + 2f)
            else -> 60f * ((initial.red - initial.green) / d + 4f)
        }
        saturation = if (max == 0f) 0f else d / max
        value = max
        opacity = initial.alpha
    }

    val color: Color get() = Color.hsv(hue % 360f, saturation, value, if (alpha) opacity else 1f)
}

/** RRGGBB, with AA after it when the colour is not opaque; no "#". */
fun colorToHex(color: Color): String {
    val argb = color.toArgb()
    val rgb = "%06X".format(argb and 0xFFFFFF)
    return if (argb ushr 24 == 0xFF) rgb else rgb + "%02X".format(argb ushr 24)
}

/**
 * The picker panel: every pick goes to [onColorChange]; "Close" calls [onDismiss], and so does a
 * pick when [closeOnPick] is set.
 */
@Composable
fun ColorPickerPopup(model: ColorPickerModel, onColorChange: (Color) -> Unit, onDismiss: () -> Unit, closeOnPick: Boolean) {
    val theme = LocalTheme.current
    val picked = { if (closeOnPick) onDismiss() }
    Column(
        Modifier.clip(theme.popupShape).background(theme.popupBackground, theme.popupShape)
            .border(1.dp, theme.borderColor, theme.popupShape).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val hueColor = Color.hsv(model.hue % 360f, 1f, 1f)
        Canvas(Modifier.size(180.dp, 120.dp).pick({ p, s ->
            model.saturation = p.x / s.width
            model.value = 1f - p.y / s.height
            onColorChange(model.color)
        }, picked)) {
            drawRect(Brush.horizontalGradient(listOf(Color.White, hueColor)))
            drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
            drawCircle(Color.White, 4f, Offset(model.saturation * size.width, (1f - model.value) * size.height))
        }
        Canvas(Modifier.size(180.dp, 12.dp).pick({ p, s ->
            model.hue = 360f * p.x / s.width
            onColorChange(model.color)
        }, picked)) {
            drawRect(Brush.horizontalGradient((0..6).map { Color.hsv(it * 60f % 360f, 1f, 1f) }))
            drawRect(Color.White, Offset(model.hue / 360f * size.width - 1f, 0f), size.copy(width = 2f))
        }
        if (model.alpha) {
            Canvas(Modifier.size(180.dp, 12.dp).pick({ p, s ->
                model.opacity = p.x / s.width
                onColorChange(model.color)
            }, picked)) {
                drawRect(Brush.horizontalGradient(listOf(Color.Transparent, model.color.copy(alpha = 1f))))
                drawRect(Color.White, Offset(model.opacity * size.width - 1f, 0f), size.copy(width = 2f))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(16.dp).background(model.color).border(1.dp, theme.borderColor))
            Text("#${colorToHex(model.color)}", color = theme.textColor, fontSize = 12.sp)
            Text("Close", Modifier.onClick(rememberInteractionSource()) { onDismiss() }, theme.textColorSecondary, 12.sp)
        }
    }
}

/** Calls [onPick] with the pointer's place (kept inside) while the left button is down, [onEnd] on release. */
private fun Modifier.pick(onPick: (Offset, IntSize) -> Unit, onEnd: () -> Unit) = pointerInput(Unit) {
    awaitEachGesture {
        val down = awaitFirstDown()
        if (!currentEvent.buttons.isPrimaryPressed) return@awaitEachGesture
        fun at(p: Offset) = onPick(Offset(p.x.coerceIn(0f, size.width.toFloat()), p.y.coerceIn(0f, size.height.toFloat())), size)
        at(down.position)
        while (true) {
            val change = awaitPointerEvent().changes.first()
            change.consume()
            if (!change.pressed) break
            at(change.position)
        }
        onEnd()
    }
}
