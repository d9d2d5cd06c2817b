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
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.melmevik.crosshair.config.CrosshairProfile
import org.melmevik.crosshair.config.MirrorMode
import org.melmevik.crosshair.config.ModConfig
import org.melmevik.oneconfig.api.config.v1.Property
import org.melmevik.oneconfig.internal.ui.components.Chip
import org.melmevik.oneconfig.internal.ui.components.Text
import org.melmevik.oneconfig.internal.ui.components.onClick
import org.melmevik.oneconfig.internal.ui.components.rememberInteractionSource
import org.melmevik.oneconfig.internal.ui.themes.LocalTheme
import org.melmevik.oneconfig.internal.ui.themes.accent

/**
 * Sizes both the clickable Box and the Canvas inside it, and sets the height of the button column
 * beside them, so all three stay the same height.
 */
private val CANVAS_SIZE = 320.dp // canvas edge length
/**
 * A chip counts as selected by exact float equality with the thickness state, which starts at 1f,
 * so the first chip is selected at the start.
 */
private val SHAPE_THICKNESSES = listOf(1f, 2f, 3f, 4f, 6f) // brush widths for the shape tools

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
    val reloadCount = reloadsOf(reloads) // key so the state reloads from config
    // The cell grid is captured only when the editor first loads and at each reload, so a grid
    // change made in the profile appears only after a reload.
    val cells = remember(reloadCount) { profile.grid.cells }
    // A reload builds a fresh EditorState from the profile's pixels and circles; the version
    // counter and the draft are keyed on this state, so they start over with it.
    val state = remember(prop, reloadCount) { EditorState(profile.pixels(), profile.circles()) }
    val version = remember(state) { mutableIntStateOf(0) } // bumped on committed change
    val mirror = remember(prop) { mutableStateOf(MirrorMode.NONE) } // symmetric-painting axis
    val tool = remember(prop) { mutableStateOf(Tool.PEN) }
    val thickness = remember(prop) { mutableStateOf(1f) }
    // Stays null except while a shape is being dragged, which lets the canvas show the preview
    // without committing it.
    val draft = remember(state) { mutableStateOf<EditorState?>(null) } // live preview while dragging a shape
    val guides = remember(prop) { mutableStateOf(true) } // guides on the canvas
    // Brush color, observed so it stays current.
    val pen = (observe(ModConfig.penColor) as Int?) ?: 0xFFFFFFFF.toInt()
    val s = observe(ModConfig.favorites) as String? // re-read the save list when it changes
    val favorites = remember(s) { ModConfig.favoriteList() }
    val helpOpen = remember(prop) { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // Holds "Copied!", "Invalid" or null. The Copy and Paste buttons compare against these exact
    // strings to pick their labels.
    val shareStatus = remember(prop) { mutableStateOf<String?>(null) }
    // The effect is keyed on the status value, so a new non-null status cancels any pending wait
    // and starts a 1500 ms countdown that ends by clearing it. Setting the same value again does
    // not change the key, so the countdown keeps running.
    LaunchedEffect(shareStatusOf(shareStatus)) {
        if (shareStatusOf(shareStatus) != null) {
            delay(1500)
            setShareStatus(shareStatus, null)
        }
    }
    val interaction = rememberInteractionSource()
    val hovered = interaction.collectIsHoveredAsState()
    // Passed to focusRequester on the canvas Box; the hover effect below uses it to ask for focus.
    val focus = remember(prop) { FocusRequester() }

    // Keyed on the hover flag, so this runs each time the pointer enters or leaves the whole
    // editor column.
    LaunchedEffect(hoveredOf(hovered)) {
        if (hoveredOf(hovered)) {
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
                                    setGuides(guides, !guidesOf(guides))
                                    true
                                }

                                // undo returns false when there is nothing to undo, and in that
                                // case the version is not bumped and nothing is saved.
                                Key.Z -> {
                                    if (state.undo()) {
                                        setVersion(version, versionOf(version) + 1)
                                        persist(writing, profile, state)
                                    }
                                    true
                                }

                                // Redo follows the same rule as undo: the version is bumped and
                                // the profile saved only when redo returns true.
                                Key.Y -> {
                                    if (state.redo()) {
                                        setVersion(version, versionOf(version) + 1)
                                        persist(writing, profile, state)
                                    }
                                    true
                                }

                                // W cycles through the MirrorMode values in the order next()
                                // gives. The Mirror chips below set the same holder directly.
                                Key.W -> {
                                    setMirror(mirror, mirrorOf(mirror).next())
                                    true
                                }

                                // C cycles the tool with next(), which has the same effect as
                                // clicking the Tool chips in turn.
                                Key.C -> {
                                    setTool(tool, toolOf(tool).next())
                                    true
                                }

                                else -> false
                            }
                        }.focusRequester(focus)
                        .focusable()
                        .pointerInput(state, mirrorOf(mirror), pen, toolOf(tool), thicknessOf(thickness)) {
                            // Each press is handled as one gesture.
                            awaitEachGesture(
                                CrosshairEditorGesture(
                                    cells = cells,
                                    state = state,
                                    pen = pen,
                                    tool = tool,
                                    mirror = mirror,
                                    version = version,
                                    writing = writing,
                                    profile = profile,
                                    thickness = thickness,
                                    draft = draft,
                                ),
                            )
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
                if (helpOpenOf(helpOpen)) {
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
                            setVersion(version, versionOf(version) + 1)
                            persist(writing, profile, state)
                        }
                    },
                )
                EditorButton(
                    "Redo",
                    enabled = state.canRedo,
                    onClick = {
                        if (state.redo()) {
                            setVersion(version, versionOf(version) + 1)
                            persist(writing, profile, state)
                        }
                    },
                )
                EditorButton("Clear", onClick = { clearState(state, version, writing, profile) })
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
                        if (!state.isEmpty() && current !in favorites) ModConfig.setFavorites(favorites + current)
                    },
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The label reads "Copied!" for about 1.5 s after a copy and then goes back to
                    // "Copy" when the status clears.
                    EditorButton(
                        label = if (shareStatusOf(shareStatus) == "Copied!") "Copied!" else "Copy",
                        modifier = Modifier.weight(1f),
                        onClick = {
                            clipboard.setText(AnnotatedString(profile.export()))
                            setShareStatus(shareStatus, "Copied!")
                        },
                    )
                    // pasteFromClipboard receives the status holder; when the status is "Invalid",
                    // this label shows it until the status clears.
                    EditorButton(
                        label = if (shareStatusOf(shareStatus) == "Invalid") "Invalid" else "Paste",
                        modifier = Modifier.weight(1f),
                        onClick = { pasteFromClipboard(clipboard, profile, shareStatus) },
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
                            if (helpOpenOf(helpOpen)) accent else theme.popupBackground,
                            CircleShape,
                        ).border(1.dp, theme.borderColor, CircleShape)
                        .pointerHoverIcon(PointerIcon.Hand)
                        .onClick(rememberInteractionSource()) { setHelpOpen(helpOpen, !helpOpenOf(helpOpen)) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("i", color = if (helpOpenOf(helpOpen)) theme.accentTextColor else theme.textColor, fontSize = 12.sp)
                }
            }
            // BoxWithConstraints passes the remaining row width to the favorites content through
            // its constraints.
            BoxWithConstraints(Modifier.weight(1f)) {
                boxContent(favorites, theme, profile, version, state, cells, writing)
            }
        }
        // Tool choice and, for shapes, a brush thickness.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Tool", color = theme.textColorSecondary, fontSize = 12.sp)
            // One chip per tool; the selected chip matches the current tool state, which the C key
            // also changes.
            for (entry in Tool.entries) {
                val entryLabel = entry.label
                Chip(
                    label = entryLabel,
                    selected = toolOf(tool) == entry,
                    onClick = { selectTool(entry, tool) },
                )
            }
            // The thickness chips appear only for tools other than PEN. Switching back to PEN
            // hides them, but the chosen thickness is kept.
            if (toolOf(tool) != Tool.PEN) {
                Spacer(Modifier.width(12.dp))
                Text("Thickness", color = theme.textColorSecondary, fontSize = 12.sp)
                for (t in SHAPE_THICKNESSES) {
                    // For example, 6f % 1f is 0f, so the label reads "6". A fractional value such
                    // as 1.5f would keep its label "1.5".
                    val thicknessText = if (t % 1f == 0f) "${t.toInt()}" else "$t"
                    Chip(
                        label = thicknessText,
                        selected = thicknessOf(thickness) == t,
                        onClick = { selectThickness(t, thickness) },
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
                val mirrorLabel = m.label
                Chip(
                    label = mirrorLabel,
                    selected = mirrorOf(mirror) == m,
                    onClick = { selectMirror(m, mirror) },
                )
            }
        }
    }
}
