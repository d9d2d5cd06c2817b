/*
 * Supports the crosshair editor: it imports a profile from clipboard text and reports the result
 * as a nullable status, lays out saved favorites in a wrapping grid whose entries load into the
 * editor or drop out of ModConfig, and forwards tool, thickness and mirror choices to their
 * setters.
 */
package org.melmevik.crosshair.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.crosshair.config.CrosshairProfile
import org.melmevik.crosshair.config.MirrorMode
import org.melmevik.crosshair.config.ModConfig
import org.melmevik.oneconfig.internal.ui.components.Text
import org.melmevik.oneconfig.internal.ui.themes.UITheme

/**
 * Favorite cell size and gap in dp, shared by the per-row count and the grid spacing.
 */
private val FAVORITE_SIZE = 22.0f
private val FAVORITE_GAP = 4.0f

private fun importFromClipboard(clipboard: ClipboardManager, profile: CrosshairProfile, shareStatus: MutableState<String?>) {
    // The status is null only when the clipboard holds text and import_ returns true; no text or a
    // failed import gives "Invalid".
    setShareStatus(shareStatus, if (clipboard.getText()?.text
            ?.let { profile.import_(it) } == true
    ) null else "Invalid")
}

// Lays out the saved favorites in as many per row as fit the available width.
@Composable
private fun BoxWithConstraintsScope.favoritesGrid(
    favorites: List<String>, theme: UITheme, profile: CrosshairProfile,
    version: MutableIntState, state: EditorState, cells: Int, writing: BooleanArray,
) {
    // n cells fit when n*size + (n-1)*gap <= width, so n = (width+gap)/(size+gap); at 100dp that
    // is 104/26 = 4. The floor of 1 keeps chunked from getting a zero size.
    val perRow = ((maxWidth + FAVORITE_GAP.dp) / (FAVORITE_SIZE.dp + FAVORITE_GAP.dp))
        .toInt().coerceAtLeast(1)
    Column(verticalArrangement = Arrangement.spacedBy(FAVORITE_GAP.dp)) {
        if (favorites.isEmpty()) Text("Saved crosshairs show up here.", color = theme.textColorSecondary, fontSize = 12.sp)
        favorites.chunked(perRow).forEach { rowOfFavorites ->
            Row(horizontalArrangement = Arrangement.spacedBy(FAVORITE_GAP.dp), verticalAlignment = Alignment.Top) {
                rowOfFavorites.forEach { entry ->
                    key(entry) {
                        Favorite(
                            entry = entry,
                            onLoad = { replace(profile, state, cells, version, writing, entry) },
                            onRemove = { ModConfig.favorites = favorites - entry },
                        )
                    }
                }
            }
        }
    }
}

/**
 * The three wrappers below only reorder arguments for their setters.
 */
private fun selectTool(entry: Tool, toolState: MutableState<Tool>) {
    setTool(toolState, entry)
}

private fun changeThickness(value: Float, thicknessState: MutableState<Float>) {
    setThickness(thicknessState, value)
}

private fun selectMirror(mode: MirrorMode, mirrorState: MutableState<MirrorMode>) {
    setMirror(mirrorState, mode)
}
