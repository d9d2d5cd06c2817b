/*
 * Supplies the crosshair editor's shared helpers: a themed button, thin accessors over Compose
 * snapshot state, and the routines that commit edits. Every edit goes through mutate, which runs
 * the change and then raises a version counter so anything reading it can react. replace builds on
 * mutate to swap in a saved favorite. persist then writes the grids into the profile, holding a
 * one-element flag up during the write, and saves the config, so it always follows the mutation it
 * records.
 */
package org.melmevik.crosshair.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.crosshair.config.CrosshairCircles
import org.melmevik.crosshair.config.CrosshairPixels
import org.melmevik.crosshair.config.CrosshairProfile
import org.melmevik.crosshair.config.MirrorMode
import org.melmevik.crosshair.config.ModConfig
import org.melmevik.crosshair.config.VectorShape
import org.melmevik.oneconfig.internal.ui.components.Text
import org.melmevik.oneconfig.internal.ui.components.onClick
import org.melmevik.oneconfig.internal.ui.components.rememberInteractionSource
import org.melmevik.oneconfig.internal.ui.themes.accent
import org.melmevik.oneconfig.internal.ui.themes.localTheme

/** A full-width accent button that dims on hover and fades while it is disabled. */
@Composable
private fun EditorButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val theme = localTheme.current
    val interactionSource = rememberInteractionSource()
    val hovered by interactionSource.collectIsHoveredAsState()
    // The lighter 75% accent appears only while hovered and enabled, so a disabled button never
    // shows hover feedback; the colour change is animated rather than instant.
    val bg by animateColorAsState(if (hovered && enabled) accent.copy(alpha = 0.75f) else accent)
    // Alpha comes before background, so the whole box, text included, fades to 0.65 when disabled;
    // padding comes after background, so the coloured area covers the padding. The click lambda is
    // remembered with onClick as its key, so the same wrapper is reused until a different onClick
    // is passed.
    Box(
        modifier.fillMaxWidth()
            .alpha(if (enabled) 1f else 0.65f)
            .pointerHoverIcon(PointerIcon.Hand)
            .background(bg, theme.buttonShape)
            .onClick(interactionSource, enabled, remember(onClick) { { onClick() } })
            .padding(horizontal = 16.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = theme.accentTextColor, fontSize = 13.sp)
    }
}

/** Reads the reload counter (snapshot state). */
private fun readReloads(reloads: MutableIntState) = reloads.intValue

/** Writes the reload counter (snapshot state). */
private fun writeReloads(reloads: MutableIntState, value: Int) {
    reloads.intValue = value
}

/** Reads the version counter (snapshot state). */
private fun readVersion(version: MutableIntState) = version.intValue

/** Writes the version counter (snapshot state). */
private fun writeVersion(version: MutableIntState, value: Int) {
    version.intValue = value
}

/** Reads the mirror mode (snapshot state). */
internal fun readMirror(mirror: MutableState<MirrorMode>) = mirror.value

/** Writes the mirror mode (snapshot state). */
private fun writeMirror(mirror: MutableState<MirrorMode>, mode: MirrorMode) {
    mirror.value = mode
}

/** Reads the selected tool (snapshot state). */
internal fun readTool(tool: MutableState<Tool>) = tool.value

/** Writes the selected tool (snapshot state). */
private fun writeTool(tool: MutableState<Tool>, value: Tool) {
    tool.value = value
}

/** Reads the stroke thickness (snapshot state). */
internal fun readThickness(thickness: MutableState<Float>) = thickness.value

/** Writes the stroke thickness (snapshot state). */
private fun writeThickness(thickness: MutableState<Float>, value: Float) {
    thickness.value = value
}

/** Reads the shape tool's draft (snapshot state). */
internal fun readDraft(draft: MutableState<VectorShape?>) = draft.value

/** Writes the shape tool's draft (snapshot state). */
internal fun writeDraft(draft: MutableState<VectorShape?>, shape: VectorShape?) {
    draft.value = shape
}

/** Reads the guides toggle (snapshot state). */
internal fun readGuides(guides: MutableState<Boolean>) = guides.value

/** Writes the guides toggle (snapshot state). */
private fun writeGuides(guides: MutableState<Boolean>, value: Boolean) {
    guides.value = value
}

/** Reads the help open flag (snapshot state). */
private fun readHelpOpen(helpOpen: MutableState<Boolean>) = helpOpen.value

/** Writes the help open flag (snapshot state). */
private fun writeHelpOpen(helpOpen: MutableState<Boolean>, value: Boolean) {
    helpOpen.value = value
}

/** Reads the share status text (snapshot state). */
private fun readShareStatus(shareStatus: MutableState<String>) = shareStatus.value

/** Writes the share status text (snapshot state). */
private fun writeShareStatus(shareStatus: MutableState<String>, value: String) {
    shareStatus.value = value
}

/** Reads a hover flag (snapshot state). */
private fun readHovered(hovered: State<Boolean>) = hovered.value

/**
 * Writes the editor's pixels and circles to the profile, flagging [writing] while doing so,
 * then saves the config.
 */
internal fun persist(writing: BooleanArray, profile: CrosshairProfile, state: EditorState) {
    // The flag lives in a one-element array so the caller and this function share one mutable
    // slot; it is true only while profile.write runs.
    writing[0] = true
    try {
        profile.write(state.pixels, state.circles)
    } finally {
        writing[0] = false
    }
    // Saving happens only after the flag is back to false.
    ModConfig.save()
}

/** Runs [block], then bumps the version counter. */
internal fun mutate(version: MutableIntState, block: () -> Unit) {
    // If block throws, the increment below never runs and the version stays where it was.
    block()
    // Read and written as separate steps, so each call adds exactly one, for example 4 becomes 5.
    writeVersion(version, readVersion(version) + 1)
}

/**
 * Replaces the working grids with a saved favorite entry as one undoable edit, loaded at
 * [cells] under the profile's stretch setting, then persists both grids.
 */
private fun replace(profile: CrosshairProfile, state: EditorState, cells: Int, version: MutableIntState, writing: BooleanArray, entry: String) {
    // Comparing with true means any other result, including null, loads without stretching.
    val stretch = profile.resizeStretch.get() == true
    val (glyph, layer) = splitFavorite(entry)
    mutate(version) {
        // The snapshot is taken before any grid changes, which is what lets this swap be undone as
        // one step.
        state.snapshot()
        state.pixels.copyFrom(CrosshairPixels.load(glyph, cells, stretch))
        // The circle list is cleared and refilled in place, not reassigned, so whatever holds
        // state.circles.list keeps seeing the same list object.
        state.circles.list.clear()
        state.circles.list.addAll(CrosshairCircles.load(layer, cells, stretch).list)
    }
    // Persisting runs after mutate returns, so the version bump comes before the write; if a load
    // inside mutate throws, nothing is persisted.
    persist(writing, profile, state)
}
