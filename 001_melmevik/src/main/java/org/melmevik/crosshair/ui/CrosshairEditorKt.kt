/*
 * Backs a Compose crosshair pixel editor with small state accessors, two disposable effects and a
 * canvas painter. One effect bumps a reload counter when the profile's grid size, image or circles
 * change, and the other disposes a property when it leaves composition. The painter draws one
 * frame in layers from bottom to top: a checkerboard, opaque pixels, stored shapes, the mirrored
 * draft, grid lines and guides. Clearing snapshots the pixels, clears them inside a
 * version-bumping mutation and then persists, passing the shared writing flag that the image
 * listener checks.
 */
package org.melmevik.crosshair.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import java.util.function.Predicate
import org.melmevik.crosshair.config.CrosshairProfile
import org.melmevik.crosshair.config.VectorShape
import org.melmevik.oneconfig.api.config.v1.Property

/**
 * These wrappers read or write a state's value, so a read made during composition or drawing
 * subscribes that scope to later changes of the state.
 */
private fun <T> observeValue(state: MutableState<T>): T = state.value

private fun <T> setObservedValue(state: MutableState<T>, value: T) {
    state.value = value
}

private fun isFavoriteHovered(hoveredState: State<Boolean>): Boolean = hoveredState.value

private fun penColorExpanded(expandedState: MutableState<Boolean>): Boolean = expandedState.value

private fun setPenColorExpanded(expandedState: MutableState<Boolean>, value: Boolean) {
    expandedState.value = value
}

private fun penColorValue(contentState: State<Color>): Color = contentState.value

private fun isButtonHovered(isHoveredState: State<Boolean>): Boolean = isHoveredState.value

private fun buttonBackground(bgColorState: State<Color>): Color = bgColorState.value

private fun DisposableEffectScope.gridReloadEffect(
    profile: CrosshairProfile,
    reloadsDelegate: MutableIntState,
    writing: BooleanArray,
): DisposableEffectResult {
    // Bump the reload counter when the grid size or image changes; image changes caused by
    // our own save are skipped via writing.
    val gridListener = Predicate<Int> {
        writeReloads(reloadsDelegate, readReloads(reloadsDelegate) + 1)
        false
    }
    val imageListener = Predicate<String> {
        if (!writing[0]) writeReloads(reloadsDelegate, readReloads(reloadsDelegate) + 1)
        false
    }
    profile.gridSize.addCallback(gridListener)
    profile.image.addCallback(imageListener)
    // Circle changes share the image listener, so a change made while writing[0] is set is skipped
    // here too.
    profile.circles.addCallback(imageListener)

    // Disposal removes the same listener instances that were added, so repeated compositions do
    // not stack callbacks on the profile.
    return onDispose {
        profile.gridSize.removeCallback(gridListener)
        profile.image.removeCallback(imageListener)
        profile.circles.removeCallback(imageListener)
    }
}

private fun DisposableEffectScope.propertyDisposeEffect(prop: Property): DisposableEffectResult {
    return onDispose {
        disposeProperty(prop)
    }
}

private fun DrawScope.drawEditorCanvas(
    cells: Int,
    dark: Color,
    light: Color,
    state: EditorState,
    gridColor: Color,
    guideColor: Color,
    versionDelegate: MutableIntState,
    draftDelegate: MutableState<VectorShape?>,
    mirrorDelegate: MutableState<MirrorMode>,
    guidesDelegate: MutableState<Boolean>,
) {
    // Reading the version makes the canvas redraw after every edit.
    readVersion(versionDelegate)
    // The cell size comes from the width alone, and the guides below use that width's midpoint on
    // both axes, so the canvas is treated as square; for example, a width of 320 with 16 cells
    // gives 20-pixel cells.
    val cell = size.width / cells
    for (y in 0 until cells) {
        for (x in 0 until cells) {
            // Cells alternate by parity, so (0,0) is dark and (1,0) and (0,1) are light.
            drawRect(if ((x + y) % 2 == 0) dark else light, Offset(x * cell, y * cell), Size(cell, cell))
            val argb = state.pixels[x, y]
            // Pixels are drawn only when the alpha byte is nonzero; 0x80FF0000 has alpha 0x80 and
            // is drawn, while 0x00FF0000 lets the checkerboard show through.
            if (argb ushr 24 != 0) {
                drawRect(Color(argb), Offset(x * cell, y * cell), Size(cell, cell))
            }
        }
    }
    drawShapes(state.circles.list, cell)
    // The draft is mirrored with the current mode and cell count before drawing, and it is painted
    // above the stored shapes.
    readDraft(draftDelegate)?.let { drawShapes(mirrorShape(it, readMirror(mirrorDelegate), cells), cell) }
    // Grid lines are skipped above 32 cells, where the cells become too small for lines to help.
    if (cells <= 32) {
        for (i in 1 until cells) {
            drawLine(gridColor, Offset(i * cell, 0f), Offset(i * cell, size.height), 1f)
            drawLine(gridColor, Offset(0f, i * cell), Offset(size.width, i * cell), 1f)
        }
    }
    if (readGuides(guidesDelegate)) {
        val mid = size.width / 2
        drawLine(
            guideColor, Offset(mid, 0f),
            Offset(mid, size.height), 1.5f,
        )
        drawLine(
            guideColor, Offset(0f, mid),
            Offset(size.width, mid), 1.5f,
        )
        // Both diagonals are drawn thinner than the centre lines.
        drawLine(guideColor, Offset.Zero, Offset(size.width, size.height), 1f)
        drawLine(guideColor, Offset(size.width, 0f), Offset(0f, size.height), 1f)
    }
}

private fun clearAndPersist(state: EditorState, versionDelegate: MutableIntState, writing: BooleanArray, profile: CrosshairProfile) {
    // The snapshot is taken before clearing, so it keeps the pixels as they were before the clear.
    mutate(versionDelegate) {
        state.snapshot()
        state.clear()
    }
    // Persisting runs after the mutation and receives the writing flag, the same flag the image
    // listener checks before it counts a reload.
    persist(writing, profile, state)
}
