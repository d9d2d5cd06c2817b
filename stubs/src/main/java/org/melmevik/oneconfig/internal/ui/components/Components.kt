/*
 * Stand-in for the config library's basic UI components (the library is not fetched): text, icon,
 * chip and a click modifier, as plain Compose foundation wrappers.
 */
package org.melmevik.oneconfig.internal.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.internal.ui.themes.LocalTheme
import org.melmevik.oneconfig.internal.ui.themes.accent

@Composable
fun Text(text: String, modifier: Modifier = Modifier, color: Color = LocalTheme.current.textColor, fontSize: TextUnit = 14.sp) {
    BasicText(text, modifier, style = TextStyle(color = color, fontSize = fontSize))
}

/**
 * An SVG icon from the class path ([assetPath], or a bare name under /assets/oneconfig/icons/),
 * tinted with [color]; an outlined box where the asset is missing.
 */
@Composable
fun Icon(assetPath: String, color: Color, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    val path = if (assetPath.startsWith("/")) assetPath else "/assets/oneconfig/icons/$assetPath.svg"
    val painter = remember(path, density) {
        Assets::class.java.getResourceAsStream(path)?.use { runCatching { loadSvgPainter(it, density) }.getOrNull() }
    }
    if (painter != null) {
        Image(painter, null, modifier, colorFilter = ColorFilter.tint(color))
    } else {
        Box(modifier.border(1.dp, color))
    }
}

private object Assets

/** A selectable label; the selected one is filled with the accent colour. */
@Composable
fun Chip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val theme = LocalTheme.current
    Box(
        modifier
            .clip(theme.buttonShape)
            .background(if (selected) accent else theme.chipBackground, theme.buttonShape)
            .onClick(rememberInteractionSource(), onClick = onClick)
            .padding(10.dp, 4.dp),
    ) {
        Text(label, color = if (selected) theme.accentTextColor else theme.textColor, fontSize = 12.sp)
    }
}

/**
 * Runs [onClick] on a left click (press and release inside); reports hover to [interactionSource].
 * It takes no key focus, so keys keep going where they went.
 */
fun Modifier.onClick(interactionSource: MutableInteractionSource, enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    val action by rememberUpdatedState(onClick)
    hoverable(interactionSource, enabled).pointerInput(enabled) {
        if (!enabled) return@pointerInput
        awaitEachGesture {
            val down = awaitFirstDown()
            if (!currentEvent.buttons.isPrimaryPressed) return@awaitEachGesture
            down.consume()
            val up = waitForUpOrCancellation() ?: return@awaitEachGesture
            up.consume()
            action()
        }
    }
}

@Composable
fun rememberInteractionSource(): MutableInteractionSource = remember { MutableInteractionSource() }
