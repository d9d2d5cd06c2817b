/*
 * Renders a clickable swatch showing the configured pen color and, when it is toggled open, a
 * popup color picker. The color is read from ModConfig through observe. A Boolean state records
 * whether the popup is showing. The swatch click, the popup's dismiss request and the picker's
 * close callback all write that state, and recomposition then adds or removes the popup.
 */
package org.melmevik.crosshair.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.melmevik.crosshair.config.ModConfig
import org.melmevik.oneconfig.internal.ui.components.Icon
import org.melmevik.oneconfig.internal.ui.components.Text
import org.melmevik.oneconfig.internal.ui.components.onClick
import org.melmevik.oneconfig.internal.ui.components.rememberInteractionSource
import org.melmevik.oneconfig.internal.ui.components.settings.colorToHex
import org.melmevik.oneconfig.internal.ui.components.settings.ColorPickerModel
import org.melmevik.oneconfig.internal.ui.themes.LocalTheme

// Pen color swatch; clicking it toggles a color picker popup anchored to its top end.
@Composable
private fun PenColor() {
    val theme = LocalTheme.current
    val penColor = observe(ModConfig.penColor)
    // A null color falls back to -1, which as an ARGB int is opaque white.
    val penColorValue = Color(penColor ?: -1)
    // Remembered without keys, so the model is built once from the first color and is not rebuilt
    // when penColor later changes.
    val model = remember { ColorPickerModel(penColorValue, true) }
    val expanded = remember { mutableStateOf(false) }
    // Black text/icon on light swatches, white on dark ones.
    val penColorContentColor by animateColorAsState(
        if (penColorValue.luminance() > 0.6f) Color.Black else Color.White
    )

    // The Box is the parent that the Popup below aligns and offsets against.
    Box {
        val collapsedInteractionSource = rememberInteractionSource()
        // The click lambda is remembered so the same instance is reused across recompositions, and
        // each click flips expanded between open and closed.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .pointerHoverIcon(PointerIcon.Hand)
                .onClick(collapsedInteractionSource, remember { { expanded.value = !expanded.value } })
                .background(penColorValue, theme.sideBarNavigationEntryShape)
                .border(1.dp, theme.borderColor, theme.sideBarNavigationEntryShape)
                .padding(12.dp, 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon and the text share the contrast color, so a pale color with luminance 0.8
            // gets black content.
            Icon("paintbrush", penColorContentColor, Modifier.size(14.dp))
            // Shows the current color as hex text prefixed with "#".
            Text(
                text = "#${colorToHex(penColorValue)}",
                color = penColorContentColor,
                fontSize = 13.sp,
            )
        }

        if (expanded.value) {
            // Aligned to the Box's top end and shifted down by 44 pixels, since IntOffset is in
            // pixels and not dp. Focusable lets the popup take focus and receive dismiss requests.
            Popup(
                alignment = Alignment.TopEnd,
                offset = IntOffset(0, 44),
                onDismissRequest = remember { { expanded.value = false } },
                properties = PopupProperties(focusable = true),
            ) {
                ColorPickerMenu(model) {
                    // Closing from inside the picker resets the same state that the swatch click
                    // toggles.
                    expanded.value = false
                }
            }
        }
    }
}
