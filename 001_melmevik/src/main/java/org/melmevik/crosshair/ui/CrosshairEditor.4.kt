/*
 * Renders one saved crosshair favorite as a clickable square tile. Favorite splits the stored
 * entry into an encoded pixel string and a circles blob, decodes both, and draws a preview on a
 * canvas. Clicking the tile calls onLoad, a trash icon in the top-right corner calls onRemove, and
 * hovering the tile switches its border to the accent color.
 */
package org.melmevik.crosshair.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import org.melmevik.crosshair.config.CrosshairCircles
import org.melmevik.crosshair.config.CrosshairPixels
import org.melmevik.oneconfig.internal.ui.components.Icon
import org.melmevik.oneconfig.internal.ui.components.onClick
import org.melmevik.oneconfig.internal.ui.components.rememberInteractionSource
import org.melmevik.oneconfig.internal.ui.themes.accent
import org.melmevik.oneconfig.internal.ui.themes.localTheme

private val FAVORITE_SIZE = 70.dp

@Composable
private fun Favorite(entry: String, onLoad: () -> Unit, onRemove: () -> Unit) {
    val theme = localTheme.current
    // Keying remember on entry means the split and decoding rerun only when the entry string
    // changes, not on every recomposition.
    val (base64, circlesBlob) = remember(entry) { splitFavorite(entry) }
    // Entries whose pixel data cannot be decoded are not shown.
    val pixels = remember(entry) { CrosshairPixels.fromBase64(base64) } ?: return
    val circles = remember(entry) { CrosshairCircles.decode(circlesBlob) }
    val interactionSource = rememberInteractionSource()
    val hovered by interactionSource.collectIsHoveredAsState()

    // Clipping to the theme shape keeps the preview drawing inside the tile's rounded outline.
    Box(
        modifier = Modifier
            .size(FAVORITE_SIZE)
            .clip(theme.backgroundShape)
            .background(theme.componentBackground, theme.backgroundShape)
            .border(1.dp, if (hovered) accent else theme.borderColor, theme.backgroundShape)
            .pointerHoverIcon(PointerIcon.Hand)
            .onClick(interactionSource) { onLoad() },
    ) {
        // The 14dp padding leaves a 42dp drawing area inside the 70dp tile (70 minus 2 times 14).
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .padding(14.dp),
        ) {
            drawFavoritePreview(pixels, circles)
        }

        // A separate interaction source keeps the remove button's interactions apart from the
        // tile's own.
        val removeInteraction = rememberInteractionSource()
        // The outer 4dp padding sits outside the click area and offsets the button from the
        // corner. The inner 4dp padding sits inside it, so the 14dp icon gets a 22dp clickable
        // square.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .pointerHoverIcon(PointerIcon.Hand)
                .onClick(removeInteraction) { onRemove() }
                .padding(4.dp),
        ) {
            Icon(
                assetPath = "/assets/polycrosshair/trashcan.svg",
                color = theme.textColorSecondary,
                modifier = Modifier.size(14.dp),
            )
        }
    }
}
