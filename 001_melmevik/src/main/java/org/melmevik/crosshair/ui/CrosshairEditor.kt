/*
 * Builds a pixel crosshair editor in Compose: a square canvas with keyboard shortcuts, a column of
 * action buttons, a favorites panel, and rows of tool, thickness and mirror chips. Edits land in
 * an EditorState, and each committed change bumps a version counter and is written back to the
 * profile with the writing flag set, so the reload effect on the config property can tell those
 * writes from outside ones. An outside change bumps the reload counter, which rebuilds the state
 * and cell grid from the profile. Pointer gestures share the state, draft, tool, mirror, thickness
 * and version holders with the drawing code, while hovering grabs keyboard focus and records this
 * editor as the shared canvas hover owner.
 */
package org.melmevik.crosshair.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import java.util.function.Predicate
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.delay
import org.melmevik.crosshair.config.Circle
import org.melmevik.crosshair.config.CrosshairCircles
import org.melmevik.crosshair.config.CrosshairPixels
import org.melmevik.crosshair.config.CrosshairProfile
import org.melmevik.crosshair.config.Line
import org.melmevik.crosshair.config.MirrorMode
import org.melmevik.crosshair.config.ModConfig
import org.melmevik.crosshair.config.VectorShape
import org.melmevik.oneconfig.api.config.v1.Property
import org.melmevik.oneconfig.internal.ui.components.Chip
import org.melmevik.oneconfig.internal.ui.components.Icon
import org.melmevik.oneconfig.internal.ui.components.onClick
import org.melmevik.oneconfig.internal.ui.components.rememberInteractionSource
import org.melmevik.oneconfig.internal.ui.components.settings.ColorPickerModel
import org.melmevik.oneconfig.internal.ui.components.settings.ColorPickerPopup
import org.melmevik.oneconfig.internal.ui.components.settings.colorToHex
import org.melmevik.oneconfig.internal.ui.components.Text
import org.melmevik.oneconfig.internal.ui.themes.accent
import org.melmevik.oneconfig.internal.ui.themes.LocalTheme
import org.melmevik.oneconfig.internal.ui.themes.localTheme
import org.melmevik.oneconfig.internal.ui.themes.UITheme

/*
 * Holds fixed values for the crosshair editor: canvas and drawer sizes in dp, icon paths, the
 * shortcut help table, shape-tool presets and share-status timing. Every declaration is private
 * and top-level, so only code in this same file can read them. None of them can be reassigned. The
 * lists are read-only views, so later code can read these values but not change them.
 */

/**
 * Sizes both the clickable Box and the Canvas inside it, and sets the height of the button column
 * beside them, so all three stay the same height.
 */
private val CANVAS_SIZE = 320.dp // canvas edge length

/**
 * Favorite cell size and gap in dp, shared by the per-row count and the grid spacing.
 */
private val FAVORITE_SIZE = 70.dp
private val FAVORITE_GAP = 4.dp

/** Trash icon shown on delete buttons. */
private const val TRASH_ICON = "/assets/polycrosshair/trashcan.svg"

/** Alpha applied to controls that are switched off, so the UI reads as inactive. */
private const val DISABLED_ALPHA = 0.65f

/** Editor keyboard shortcuts. Not translated — these are the literal mouse/key inputs. */
private val SHORTCUTS = listOf(
    "Left click" to "Draw a pixel",
    "Right click" to "Erase a pixel",
    "Delete" to "Clear the canvas",
    "S" to "Toggle guides",
    "Shift (hold)" to "Lock to one direction",
    "Z" to "Undo",
    "Y" to "Redo",
    "W" to "Cycle mirror mode",
    "C" to "Cycle tools",
    "Circle: drag" to "Draw a circle from its center",
    "Line: drag" to "Draw a line",
    "Line: shift (hold)" to "Snap to 45°",
    "Circle/Line: right click" to "Remove a shape",
)

/**
 * A chip counts as selected by exact float equality with the thickness state, which starts at 1f,
 * so the first chip is selected at the start.
 */
private val SHAPE_THICKNESSES = listOf(1f, 2f, 3f, 4f, 6f) // brush widths for the shape tools

/** Smallest size a shape may have, so it stays visible. */
private const val MIN_SHAPE_SIZE = 0.25f

/** Angle step (45°) that shift snaps shapes to. */
private val SNAP_ANGLE = (kotlin.math.PI / 4).toFloat()

// Separator between the pixel part and the circle part of a favorite string.
private const val FAV_SEP = "|"

/** How long "Copied!" stays showing after Share. */
private const val SHARE_STATUS_MILLIS = 1500L

/**
 * Fixed status labels kept as constants so that every place that shows them uses the same text.
 */
private const val COPIED = "Copied!"
private const val INVALID = "Invalid"

/** Offset of the color-picker popup from its button. */
private const val PICKER_OFFSET = 44

/**
 * Most holders are remembered per prop, so they persist across recompositions of the same
 * property. The holders tied to the image are keyed on the reload count or on the state, so they
 * reset together when a reload happens.
 */
@Composable
fun CrosshairEditor(profile: CrosshairProfile, prop: Property<*>) {
    val theme = LocalTheme.current
    // Bumped to reload the editor state from config.
    val reloads = remember(prop) { mutableIntStateOf(0) }
    // Set while the editor writes back the profile, so the reload effect can tell its own
    // writes from external ones.
    val writing = remember(prop) { booleanArrayOf(false) }
    // Keyed on prop, so the effect is set up once per property and disposed when the property
    // changes or the editor leaves composition; it receives the reload counter and the writing
    // flag it needs.
    DisposableEffect(prop) { reloadEffect(profile, reloads, writing) }

    // Reading the counter here makes every remember keyed on reloadCount run again after a reload.
    val reloadCount = readReloads(reloads) // key so the state reloads from config
    // The cell grid is captured only when the editor first loads and at each reload, so a grid
    // change made in the profile appears only after a reload.
    val cells = remember(reloadCount) { profile.grid.cells }
    // A reload builds a fresh EditorState from the profile's pixels and circles; the version
    // counter and the draft are keyed on this state, so they start over with it.
    val state = remember(prop, reloadCount) { EditorState(profile.pixels(), profile.circles()) }
    val version = remember(state) { mutableIntStateOf(0) } // bumped on committed change
    // Read during composition, so the Undo and Redo buttons recompose after every edit.
    readVersion(version)
    val mirror = remember(prop) { mutableStateOf(MirrorMode.NONE) } // symmetric-painting axis
    val tool = remember(prop) { mutableStateOf(Tool.PEN) }
    val thickness = remember(prop) { mutableStateOf(1f) }
    // Stays null except while a shape is being dragged, which lets the canvas show the preview
    // without committing it.
    val draft = remember(state) { mutableStateOf<VectorShape?>(null) } // live preview while dragging a shape
    val guides = remember(prop) { mutableStateOf(true) } // guides on the canvas
    // Brush color, observed so it stays current.
    val pen = observe(ModConfig.penColor) ?: 0xFFFFFFFF.toInt()
    val favoritesText = observe(ModConfig.favorites) // re-read the save list when it changes
    val favorites = remember(favoritesText) { ModConfig.favoriteList() }
    val helpOpen = remember(prop) { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // Holds "Copied!", "Invalid" or null. The Copy and Paste buttons compare against these exact
    // strings to pick their labels.
    val shareStatus = remember(prop) { mutableStateOf<String?>(null) }
    // The effect is keyed on the status value, so a new non-null status cancels any pending wait
    // and starts a 1500 ms countdown that ends by clearing it. Setting the same value again does
    // not change the key, so the countdown keeps running.
    LaunchedEffect(readShareStatus(shareStatus)) {
        if (readShareStatus(shareStatus) != null) {
            delay(SHARE_STATUS_MILLIS)
            writeShareStatus(shareStatus, null)
        }
    }
    val interaction = rememberInteractionSource()
    val hovered = interaction.collectIsHoveredAsState()
    // Passed to focusRequester on the canvas Box; the hover effect below uses it to ask for focus.
    val focus = remember(prop) { FocusRequester() }

    // Keyed on the hover flag, so this runs each time the pointer enters or leaves the whole
    // editor column.
    LaunchedEffect(readHovered(hovered)) {
        if (readHovered(hovered)) {
            // CanvasHover.owner is shared by every editor, so the latest hovered editor replaces
            // any earlier owner.
            CanvasHover.owner = prop
            // The canvas only takes keyboard focus through an explicit requestFocus() call;
            // focusRequester(focus) alone just registers the requester, so the key handlers
            // would never see anything without this.
            runCatching { focus.requestFocus() }
        } else if (CanvasHover.owner == prop) {
            // The owner is cleared only if it is still this prop, so leaving this editor never
            // clears another editor that has since taken ownership.
            CanvasHover.owner = null
        }
    }
    // Also release on dispose (the editor closing while hovered never fires the false branch).
    DisposableEffect(prop) {
        onDispose { if (CanvasHover.owner == prop) CanvasHover.owner = null }
    }

    // The hover tracking set on this column is what drives the focus and owner effect above.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                // Track hover across the whole editor, not just the canvas.
                .hoverable(interaction)
                // A click on a button or chip takes focus from the canvas; give it back on release,
                // so the keys keep working while the pointer stays inside.
                .pointerInput(prop) {
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent(PointerEventPass.Final)
                            if (event.type == PointerEventType.Release) runCatching { focus.requestFocus() }
                        }
                    }
                }
                .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Top row, from left to right: the canvas, the button column, and the favorites panel,
        // which fills the remaining width.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            val light = theme.chipBackground
            val dark = theme.componentBackground
            val guideColor = accent.copy(alpha = 0.35f)
            val gridColor = theme.borderColor.copy(alpha = 0.25f)
            // The pointerInput keys include the state, mirror, pen color, tool and thickness, so
            // the gesture handler restarts with current values whenever any of them changes. Key
            // events reach onKeyEvent only while the Box holds focus.
            Box(
                modifier =
                    Modifier
                        .size(CANVAS_SIZE)
                        .clip(theme.backgroundShape)
                        .border(1.dp, theme.borderColor, theme.backgroundShape)
                        .pointerHoverIcon(PointerIcon.Crosshair)
                        .onKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                            // Every listed key returns true and is consumed, even when it changes
                            // nothing; any other key returns false and is passed on.
                            when (event.key) {
                                // Delete clears the whole image as one committed change and then
                                // saves it to the profile.
                                Key.Delete -> {
                                    mutate(version) {
                                        // The snapshot is taken before clearing, so it records the
                                        // image as it was.
                                        state.snapshot()
                                        state.clear()
                                    }
                                    persist(writing, profile, state)
                                    true
                                }

                                // S only toggles the guides overlay; it leaves the image alone, so
                                // it neither bumps the version nor saves.
                                Key.S -> {
                                    writeGuides(guides, !readGuides(guides))
                                    true
                                }

                                // undo returns false when there is nothing to undo, and in that
                                // case the version is not bumped and nothing is saved.
                                Key.Z -> {
                                    if (state.undo()) {
                                        writeVersion(version, readVersion(version) + 1)
                                        persist(writing, profile, state)
                                    }
                                    true
                                }

                                // Redo follows the same rule as undo: the version is bumped and
                                // the profile saved only when redo returns true.
                                Key.Y -> {
                                    if (state.redo()) {
                                        writeVersion(version, readVersion(version) + 1)
                                        persist(writing, profile, state)
                                    }
                                    true
                                }

                                // W cycles through the MirrorMode values in the order next()
                                // gives. The Mirror chips below set the same holder directly.
                                Key.W -> {
                                    writeMirror(mirror, readMirror(mirror).next())
                                    true
                                }

                                // C cycles the tool with next(), which has the same effect as
                                // clicking the Tool chips in turn.
                                Key.C -> {
                                    writeTool(tool, readTool(tool).next())
                                    true
                                }

                                else -> false
                            }
                        }.focusRequester(focus)
                        .focusable()
                        .pointerInput(state, readMirror(mirror), pen, readTool(tool), readThickness(thickness)) {
                            // Each press is handled as one gesture.
                            awaitEachGesture {
                                awaitEditorGesture(
                                    cells = cells,
                                    state = state,
                                    pen = pen,
                                    toolState = tool,
                                    mirrorState = mirror,
                                    versionState = version,
                                    writing = writing,
                                    profile = profile,
                                    thicknessState = thickness,
                                    draftState = draft,
                                )
                            }
                        },
            ) {
                // The drawing receives the version, draft, mirror and guides holders along with
                // the state, so it can show committed edits, the live shape preview and the
                // guides.
                Canvas(Modifier.size(CANVAS_SIZE)) {
                    drawEditor(
                        cells = cells,
                        dark = dark,
                        light = light,
                        state = state,
                        gridColor = gridColor,
                        guideColor = guideColor,
                        version = version,
                        draft = draft,
                        mirror = mirror,
                        guides = guides,
                    )
                }
                // The shortcut overlay is drawn on top of the canvas, in its bottom-left corner,
                // only while the "i" toggle is on.
                if (readHelpOpen(helpOpen)) {
                    ShortcutOverlay(Modifier.align(Alignment.BottomStart).padding(8.dp))
                }
            }
            // The column is as wide as its widest button and as tall as the canvas; the Spacer
            // below pushes the "i" toggle to the bottom.
            Column(
                modifier = Modifier.width(IntrinsicSize.Max).height(CANVAS_SIZE),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The buttons repeat the Z and Y shortcuts, so the two paths bump the version and
                // save in the same way.
                EditorButton(
                    "Undo",
                    enabled = state.canUndo,
                    onClick = {
                        if (state.undo()) {
                            writeVersion(version, readVersion(version) + 1)
                            persist(writing, profile, state)
                        }
                    },
                )
                EditorButton(
                    "Redo",
                    enabled = state.canRedo,
                    onClick = {
                        if (state.redo()) {
                            writeVersion(version, readVersion(version) + 1)
                            persist(writing, profile, state)
                        }
                    },
                )
                EditorButton("Clear", onClick = { clearAndPersist(state, version, writing, profile) })
                // Reset hands the profile's default image to replace, together with the cells,
                // version and writing flag.
                EditorButton("Reset", onClick = { replace(profile, state, cells, version, writing, profile.defaultImage) })
                PenColor()
                // Save adds the current pixels and circles as a favorite, but only when the image
                // is not empty and that exact entry is not already in the list, so no duplicates
                // are stored.
                EditorButton(
                    "Save",
                    onClick = {
                        val current = favoriteOf(state.pixels, state.circles)
                        if (!state.isEmpty && current !in favorites) ModConfig.setFavorites(favorites + current)
                    },
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The label reads "Copied!" for about 1.5 s after a copy and then goes back to
                    // "Copy" when the status clears.
                    EditorButton(
                        text = if (readShareStatus(shareStatus) == COPIED) COPIED else "Copy",
                        modifier = Modifier.weight(1f),
                        onClick = {
                            clipboard.setText(AnnotatedString(profile.export()))
                            writeShareStatus(shareStatus, COPIED)
                        },
                    )
                    // importFromClipboard receives the status holder; when the status is "Invalid",
                    // this label shows it until the status clears.
                    EditorButton(
                        text = if (readShareStatus(shareStatus) == INVALID) INVALID else "Paste",
                        modifier = Modifier.weight(1f),
                        onClick = { importFromClipboard(clipboard, profile, shareStatus) },
                    )
                }
                // Takes all the leftover height in the column, so the help toggle sits at its
                // bottom edge.
                Spacer(Modifier.weight(1f))
                // Small circular "i" toggle for the shortcut overlay.
                Box(
                    Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(
                            if (readHelpOpen(helpOpen)) accent else theme.popupBackground,
                            CircleShape,
                        ).border(1.dp, theme.borderColor, CircleShape)
                        .pointerHoverIcon(PointerIcon.Hand)
                        .onClick(rememberInteractionSource()) { writeHelpOpen(helpOpen, !readHelpOpen(helpOpen)) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("i", color = if (readHelpOpen(helpOpen)) theme.accentTextColor else theme.textColor, fontSize = 12.sp)
                }
            }
            // BoxWithConstraints passes the remaining row width to the favorites content through
            // its constraints.
            BoxWithConstraints(Modifier.weight(1f)) {
                favoritesGrid(favorites, theme, profile, version, state, cells, writing)
            }
        }
        // Tool choice and, for shapes, a brush thickness.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Tool", color = theme.textColorSecondary, fontSize = 12.sp)
            // One chip per tool; the selected chip matches the current tool state, which the C key
            // also changes.
            for (entry in Tool.entries) {
                Chip(
                    label = entry.label,
                    selected = readTool(tool) == entry,
                    onClick = { selectTool(entry, tool) },
                )
            }
            // The thickness chips appear only for tools other than PEN. Switching back to PEN
            // hides them, but the chosen thickness is kept.
            if (readTool(tool) != Tool.PEN) {
                Spacer(Modifier.width(12.dp))
                Text("Thickness", color = theme.textColorSecondary, fontSize = 12.sp)
                for (t in SHAPE_THICKNESSES) {
                    // For example, 6f % 1f is 0f, so the label reads "6". A fractional value such
                    // as 1.5f would keep its label "1.5".
                    val thicknessText = if (t % 1f == 0f) "${t.toInt()}" else "$t"
                    Chip(
                        label = thicknessText,
                        selected = readThickness(thickness) == t,
                        onClick = { changeThickness(t, thickness) },
                    )
                }
            }
        }
        // Symmetric painting.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Mirror", color = theme.textColorSecondary, fontSize = 12.sp)
            // One chip per MirrorMode. The chosen axis is also a pointerInput key, so changing it
            // restarts the gesture handler with the new mode.
            for (m in MirrorMode.entries) {
                Chip(
                    label = m.label,
                    selected = readMirror(mirror) == m,
                    onClick = { selectMirror(m, mirror) },
                )
            }
        }
    }
}

/*
 * Mirrors a OneConfig property's value into Compose state, attaching a listener while the
 * composable is active and detaching it on disposal or when a different property is passed.
 */
/**
 * Bridges the property's addCallback/removeCallback API into a Compose-friendly State.
 * Whenever `property.get()` changes (because the value changed elsewhere, or
 * because we wrote to it), the returned state updates and Compose recomposes
 * anything reading from it.
 */
@Composable
private fun <T> observe(property: Property<T>): T? {
    // Keyed on the property so switching properties seeds fresh state from the new value.
    val state = remember(property) { mutableStateOf(property.get()) }
    // Removing the callback stops a disposed composition's state from receiving further writes.
    DisposableEffect(property) { observeEffect(property, state) }
    // Reading it here makes the caller recompose on each update.
    return state.value
}

/**
 * Stores the pushed value in the state so readers recompose, then always returns false.
 */
private fun <T> observeValueUpdate(state: MutableState<T?>, value: T?): Boolean {
    state.value = value
    return false
}

private fun <T> DisposableEffectScope.observeEffect(
    property: Property<T>,
    state: MutableState<T?>
): DisposableEffectResult {
    return run {
        // Kept in one val so that onDispose removes the same instance that was registered.
        val callback = Predicate<T> {
            observeValueUpdate(state, it)
        }
        property.addCallback(callback)
        onDispose { property.removeCallback(callback) }
    }
}

private fun DisposableEffectScope.reloadEffect(
    profile: CrosshairProfile,
    reloads: MutableIntState,
    writing: BooleanArray,
): DisposableEffectResult {
    // Bump the reload counter when the grid size or image changes; image changes caused by
    // our own save are skipped via writing.
    val gridListener = Predicate<Int> {
        writeReloads(reloads, readReloads(reloads) + 1)
        false
    }
    val imageListener = Predicate<String> {
        if (!writing[0]) writeReloads(reloads, readReloads(reloads) + 1)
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

private fun DrawScope.drawEditor(
    cells: Int,
    dark: Color,
    light: Color,
    state: EditorState,
    gridColor: Color,
    guideColor: Color,
    version: MutableIntState,
    draft: MutableState<VectorShape?>,
    mirror: MutableState<MirrorMode>,
    guides: MutableState<Boolean>,
) {
    // Reading the version makes the canvas redraw after every edit.
    readVersion(version)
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
    readDraft(draft)?.let { drawShapes(mirrorShape(it, readMirror(mirror), cells), cell) }
    // Grid lines are skipped above 32 cells, where the cells become too small for lines to help.
    if (cells <= 32) {
        for (i in 1 until cells) {
            drawLine(gridColor, Offset(i * cell, 0f), Offset(i * cell, size.height), 1f)
            drawLine(gridColor, Offset(0f, i * cell), Offset(size.width, i * cell), 1f)
        }
    }
    if (readGuides(guides)) {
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

private fun DrawScope.drawFavoritePreview(pixels: CrosshairPixels, circles: CrosshairCircles?) {
    // Cells span the canvas width, so a 64-wide canvas over a 16-cell grid gives 4-unit squares.
    val pixelSize = this.size.width / pixels.size
    for (y in 0 until pixels.size) {
        for (x in 0 until pixels.size) {
            val argb = pixels[x, y]
            // Cells whose top byte, the alpha, is zero are skipped, so transparent pixels draw
            // nothing.
            if (argb ushr 24 == 0) continue
            drawRect(
                color = Color(argb),
                topLeft = Offset(x * pixelSize, y * pixelSize),
                size = Size(pixelSize, pixelSize)
            )
        }
    }
    // Circles are scaled by their own size, not by the pixel grid's size.
    circles?.let { drawShapes(it.list, this.size.width / it.size) }
}

/** Draws the vector shapes (circles/lines); their coordinates are in cell units, scaled by [cell]. */
private fun DrawScope.drawShapes(shapes: List<VectorShape>, cell: Float) {
    // Shapes are drawn in list order, so later ones paint over earlier ones.
    for (s in shapes) when (s) {
        is Circle -> {
            val c = Color(s.color)
            // Every length is scaled by cell: with cell 8, radius 2 becomes 16 px and thickness
            // 0.5 becomes a 4 px stroke centered on the circle's path.
            val r = s.radius * cell
            val center = Offset(s.x * cell, s.y * cell)
            drawCircle(c, radius = r, center = center, style = Stroke(width = s.thickness * cell))
        }
        is Line -> {
            // Both endpoints and the stroke width use the same cell scaling as circles.
            drawLine(
                Color(s.color),
                Offset(s.x1 * cell, s.y1 * cell), Offset(s.x2 * cell, s.y2 * cell),
                strokeWidth = s.thickness * cell,
            )
        }
    }
}

/*
 * Supplies the crosshair editor's shared helpers: thin accessors over Compose
 * snapshot state, and the routines that commit edits. Every edit goes through mutate, which runs
 * the change and then raises a version counter so anything reading it can react. replace builds on
 * mutate to swap in a saved favorite. persist then writes the grids into the profile, holding a
 * one-element flag up during the write, and saves the config, so it always follows the mutation it
 * records.
 */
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
private fun readShareStatus(shareStatus: MutableState<String?>) = shareStatus.value

/** Writes the share status text (snapshot state). */
private fun writeShareStatus(shareStatus: MutableState<String?>, value: String?) {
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
    val (encodedPixels, encodedCircles) = splitFavorite(entry)
    mutate(version) {
        // The snapshot is taken before any grid changes, which is what lets this swap be undone as
        // one step.
        state.snapshot()
        state.pixels.copyFrom(CrosshairPixels.load(encodedPixels, cells, stretch))
        // The circle list is cleared and refilled in place, not reassigned, so whatever holds
        // state.circles.list keeps seeing the same list object.
        state.circles.list.clear()
        state.circles.list.addAll(CrosshairCircles.load(encodedCircles, cells, stretch).list)
    }
    // Persisting runs after mutate returns, so the version bump comes before the write; if a load
    // inside mutate throws, nothing is persisted.
    persist(writing, profile, state)
}

private fun clearAndPersist(state: EditorState, version: MutableIntState, writing: BooleanArray, profile: CrosshairProfile) {
    // The snapshot is taken before clearing, so it keeps the pixels as they were before the clear.
    mutate(version) {
        state.snapshot()
        state.clear()
    }
    // Persisting runs after the mutation and receives the writing flag, the same flag the image
    // listener checks before it counts a reload.
    persist(writing, profile, state)
}

/*
 * Supports the crosshair editor: it imports a profile from clipboard text and reports the result
 * as a nullable status, lays out saved favorites in a wrapping grid whose entries load into the
 * editor or drop out of ModConfig, and forwards tool, thickness and mirror choices to their
 * setters.
 */
private fun importFromClipboard(clipboard: ClipboardManager, profile: CrosshairProfile, shareStatus: MutableState<String?>) {
    // The status is null only when the clipboard holds text and import returns true; no text or a
    // failed import gives "Invalid".
    writeShareStatus(shareStatus, if (clipboard.getText()?.text
            ?.let { profile.import(it) } == true
    ) null else INVALID)
}

/** Packs a favorite into one string: "pixels|circles" (or just "pixels" if there are no circles). */
private fun favoriteOf(pixels: CrosshairPixels, circles: CrosshairCircles): String {
    val pix = pixels.toBase64()
    // Leaving out the separator when there are no circles keeps a circle-free favorite identical
    // to the bare pixel string.
    return if (circles.isEmpty) pix else pix + FAV_SEP + circles.encode()
}

/** Inverse of [favoriteOf]: returns (pixels, circles) where the circles part may be empty. */
private fun splitFavorite(entry: String): Pair<String, String> {
    val i = entry.indexOf(FAV_SEP)
    // Example: "AAA|xyz" gives ("AAA", "xyz"), "AAA" gives ("AAA", "") and "AAA|" also gives
    // ("AAA", "").
    return if (i < 0) entry to "" else entry.substring(0, i) to entry.substring(i + 1)
}

// Lays out the saved favorites in as many per row as fit the available width.
@Composable
private fun BoxWithConstraintsScope.favoritesGrid(
    favorites: List<String>, theme: UITheme, profile: CrosshairProfile,
    version: MutableIntState, state: EditorState, cells: Int, writing: BooleanArray,
) {
    // n cells fit when n*size + (n-1)*gap <= width, so n = (width+gap)/(size+gap); at 300dp that
    // is 304/74 = 4. The floor of 1 keeps chunked from getting a zero size.
    val perRow = ((maxWidth + FAVORITE_GAP) / (FAVORITE_SIZE + FAVORITE_GAP))
        .toInt().coerceAtLeast(1)
    Column(verticalArrangement = Arrangement.spacedBy(FAVORITE_GAP)) {
        if (favorites.isEmpty()) Text("Saved crosshairs show up here.", color = theme.textColorSecondary, fontSize = 12.sp)
        favorites.chunked(perRow).forEach { rowOfFavorites ->
            Row(horizontalArrangement = Arrangement.spacedBy(FAVORITE_GAP), verticalAlignment = Alignment.Top) {
                rowOfFavorites.forEach { entry ->
                    key(entry) {
                        Favorite(
                            entry = entry,
                            onLoad = { replace(profile, state, cells, version, writing, entry) },
                            onRemove = { ModConfig.setFavorites(favorites - entry) },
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
    writeTool(toolState, entry)
}

private fun changeThickness(value: Float, thicknessState: MutableState<Float>) {
    writeThickness(thicknessState, value)
}

private fun selectMirror(mode: MirrorMode, mirrorState: MutableState<MirrorMode>) {
    writeMirror(mirrorState, mode)
}

/*
 * Renders one saved crosshair favorite as a clickable square tile. Favorite splits the stored
 * entry into an encoded pixel string and a circles blob, decodes both, and draws a preview on a
 * canvas. Clicking the tile calls onLoad, a trash icon in the top-right corner calls onRemove, and
 * hovering the tile switches its border to the accent color.
 */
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
                assetPath = TRASH_ICON,
                color = theme.textColorSecondary,
                modifier = Modifier.size(14.dp),
            )
        }
    }
}

/**
 * A floating, theme-styled card listing the editor's keyboard shortcuts.
 */
@Composable
private fun ShortcutOverlay(modifier: Modifier = Modifier) {
    // Colors and shape come from the current composition's theme, so the card restyles whenever
    // the theme changes.
    val theme = LocalTheme.current
    // Clip, background and border share the same popup shape, so the corners match; padding comes
    // last, so it sits inside the border.
    Column(
        modifier = modifier
            .clip(theme.popupShape)
            .background(theme.popupBackground, theme.popupShape)
            .border(1.dp, theme.borderColor, theme.popupShape)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Rows follow the list's order, one row per pair.
        for ((keys, what) in SHORTCUTS) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(keys, color = theme.textColor, fontSize = 12.sp)
                Text(what, color = theme.textColorSecondary, fontSize = 12.sp)
            }
        }
    }
}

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
            .alpha(if (enabled) 1f else DISABLED_ALPHA)
            .pointerHoverIcon(PointerIcon.Hand)
            .background(bg, theme.buttonShape)
            .onClick(interactionSource, enabled, remember(onClick) { { onClick() } })
            .padding(horizontal = 16.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = theme.accentTextColor, fontSize = 13.sp)
    }
}

/*
 * Renders a clickable swatch showing the configured pen color and, when it is toggled open, a
 * popup color picker. The color is read from ModConfig through observe. A Boolean state records
 * whether the popup is showing. The swatch click, the popup's dismiss request and the picker's
 * close callback all write that state, and recomposition then adds or removes the popup.
 */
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
                .onClick(collapsedInteractionSource, onClick = remember { { expanded.value = !expanded.value } })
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
                offset = IntOffset(0, PICKER_OFFSET),
                onDismissRequest = remember { { expanded.value = false } },
                properties = PopupProperties(focusable = true),
            ) {
                penColorPopup(model, expanded)
            }
        }
    }
}

@Composable
private fun penColorPopup(penColorModel: ColorPickerModel, expanded: MutableState<Boolean>) {
    // Remembered so the same lambdas survive recomposition. A picked color is stored as the pen
    // color, as packed ARGB.
    val onColorChange: (Color) -> Unit = remember { { color -> ModConfig.penColor.set(color.toArgb()) } }
    // Closing from inside the picker resets the same state that the swatch click toggles.
    val onDismiss = remember {
        {
            expanded.value = false
        }
    }
    ColorPickerPopup(penColorModel, onColorChange, onDismiss, false)
}

/*
 * Turns pointer input on the crosshair editor canvas into edits of an EditorState, in one of two
 * modes picked by the current tool. With the pen tool, each pointer position is mapped to a grid
 * cell and painted or erased, and Shift can hold the stroke to a single row or column. With any
 * other tool, a drag from the press point previews a circle or line in draftState, and the shape
 * is committed on release. A right-click with a vector tool removes the topmost shape under the
 * cursor. Every committed edit first calls state.snapshot once, then runs inside mutate and ends
 * with a persist call.
 */
private suspend fun AwaitPointerEventScope.awaitEditorGesture(
    cells: Int,
    state: EditorState,
    pen: Int,
    toolState: MutableState<Tool>,
    mirrorState: MutableState<MirrorMode>,
    versionState: MutableIntState,
    writing: BooleanArray,
    profile: CrosshairProfile,
    thicknessState: MutableState<Float>,
    draftState: MutableState<VectorShape?>,
) {
    // Size of one grid cell in pixels.
    val cell = size.width.toFloat() / cells
    // Holds the first in-grid cell painted in this gesture, which is the origin for the Shift axis
    // lock.
    var lockStart: Pair<Int, Int>? = null
    // Ensures snapshot runs only once per gesture, before the first paint, and that persist runs
    // only if some cell was actually painted.
    var changed = false

    /** Paints/erases the cell under a position, optionally axis-locking to the run start. */
    fun paint(position: Offset, eraser: Boolean, lock: Boolean) {
        var gx = (position.x / cell).toInt()
        var gy = (position.y / cell).toInt()
        val origin = lockStart
        if (lock && origin != null) {
            // Keeps the axis that has moved further from the origin. For example, with origin
            // (3,3) and pointer cell (7,4), |4| >= |1|, so gy becomes 3 and the stroke stays on
            // row 3.
            if (abs(gx - origin.first) >= abs(gy - origin.second)) gy = origin.second else gx = origin.first
        }
        // Positions outside the grid are ignored, so lockStart and the snapshot can only come from
        // a valid cell.
        if (gx in 0 until cells && gy in 0 until cells) {
            if (lockStart == null) lockStart = gx to gy
            if (!changed) {
                state.snapshot()
                changed = true
            }
            state.paint(gx, gy, if (eraser) 0 else pen, mirrorState.value)
        }
    }

    // Wait for the pointer press that starts the gesture.
    var press: PointerEvent
    // Ignores every event type except Press, such as moves or releases left over from an earlier
    // gesture.
    do {
        press = awaitPointerEvent()
    } while (press.type != PointerEventType.Press)
    val down = press.changes.first()
    val erase = press.buttons.isSecondaryPressed
    if (toolState.value != Tool.PEN) {
        // Vector tools drag from the press point to the current pointer. Right-click erases
        // the topmost shape under the cursor instead.
        down.consume()
        val ux = down.position.x / cell
        val uy = down.position.y / cell
        if (erase) {
            val hit = state.circles.list.lastOrNull {
                // A shape counts as hit when the cursor is within half its thickness plus half a
                // cell. lastOrNull picks the most recently added match.
                it.distanceTo(ux, uy) <= it.thickness / 2f + 0.5f
            }
            if (hit != null) {
                mutate(versionState) {
                    state.snapshot()
                    // Removes the hit shape together with its mirrored copies.
                    removeMirrored(state.circles.list, hit, mirrorState.value, cells)
                }
                persist(writing, profile, state)
            }
            // Consume the rest of the gesture.
            while (true) {
                val event = awaitPointerEvent()
                event.changes.forEach { it.consume() }
                if (event.changes.none { it.pressed }) break
            }
            return
        }
        // Snaps the anchor to half-cell steps. For example, ux = 3.3 gives 6.6, which rounds to 7,
        // so ax = 3.5.
        val ax = (ux * 2).roundToInt() / 2f
        val ay = (uy * 2).roundToInt() / 2f
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.first()
            if (change.pressed) {
                val dx = change.position.x / cell - ax
                val dy = change.position.y / cell - ay
                val shape = if (toolState.value == Tool.CIRCLE) {
                    Circle(ax, ay, sqrt(dx * dx + dy * dy), thicknessState.value, pen)
                } else {
                    // Shift snaps lines to 45° steps.
                    var bx = dx
                    var by = dy
                    if (event.keyboardModifiers.isShiftPressed) {
                        // Rounds the angle to the nearest multiple of π/4. For example, 0.6 rad /
                        // 0.785 ≈ 0.76, which rounds to 1, giving π/4 while keeping the original
                        // length.
                        val angle = (atan2(dy, dx) / SNAP_ANGLE).roundToInt() * SNAP_ANGLE
                        val len = sqrt(dx * dx + dy * dy)
                        bx = cos(angle) * len
                        by = sin(angle) * len
                    }
                    Line(
                        ax, ay,
                        ((ax + bx) * 2).roundToInt() / 2f,
                        ((ay + by) * 2).roundToInt() / 2f,
                        thicknessState.value,
                        pen,
                    )
                }
                // The preview is replaced on every move while the pointer is pressed. It is only a
                // draft until release.
                draftState.value = shape
                change.consume()
            }
            if (event.changes.none { it.pressed }) {
                val shape = draftState.value
                draftState.value = null
                // Circles or lines under a quarter cell are discarded, so a plain click with a
                // vector tool adds nothing.
                val big = when (shape) {
                    is Circle -> shape.radius >= MIN_SHAPE_SIZE
                    is Line -> shape.length >= MIN_SHAPE_SIZE
                    null -> false
                }
                if (shape != null && big) {
                    mutate(versionState) {
                        state.snapshot()
                        // Adds the drawn shape together with its mirrored copies.
                        state.circles.list += mirrorShape(shape, mirrorState.value, cells)
                    }
                    persist(writing, profile, state)
                }
                return
            }
        }
    }
    // Paints the pressed cell at once, without the lock, because lockStart is still unset.
    mutate(versionState) { paint(down.position, erase, false) }
    down.consume()
    while (true) {
        val event = awaitPointerEvent()
        val lock = event.keyboardModifiers.isShiftPressed
        // The stroke erases if the right button was down at the press, or becomes pressed at any
        // later point.
        val eraser = erase || event.buttons.isSecondaryPressed
        mutate(versionState) {
            event.changes.forEach { change ->
                if (change.pressed) {
                    paint(change.position, eraser, lock)
                    change.consume()
                }
            }
        }
        // The stroke ends only once no pointer is pressed.
        if (event.changes.none { it.pressed }) break
    }
    if (changed) persist(writing, profile, state)
}
