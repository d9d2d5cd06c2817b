/*
 * Holds fixed values for the crosshair editor: canvas and drawer sizes in dp, icon paths, the
 * shortcut help table, shape-tool presets and share-status timing. Every declaration is private
 * and top-level, so only code in this same file can read them. None of them can be reassigned. The
 * lists are read-only views, so later code can read these values but not change them.
 */
package org.melmevik.crosshair.ui

import androidx.compose.ui.unit.dp

/**
 * Given in dp like the other sizes here, so it scales with screen density rather than staying a
 * fixed pixel count.
 */
private val CANVAS_SIZE = 304.dp

/** Side length of each saved template in the drawer. */
private val FAVORITE_SIZE = 96.dp

/** Gap between favorites and the dotted new-template box. */
private val FAVORITE_GAP = 8.dp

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

/** Thickness presets offered by the circle/line tool. */
private val SHAPE_THICKNESSES = listOf(0.5f, 1f, 1.5f, 2f, 3f)

/** Smallest size a shape may have, so it stays visible. */
private const val MIN_SHAPE_SIZE = 0.25f

/** Angle step (45°) that shift snaps shapes to. */
private val SNAP_ANGLE = (kotlin.math.PI / 4).toFloat()

/** Separator between stored circle records. */
private const val FAVORITE_CIRCLES = "|"

/** How long "Copied!" stays showing after Share. */
private const val SHARE_STATUS_MILLIS = 1500L

/**
 * Fixed status labels kept as constants so that every place that shows them uses the same text.
 */
private const val COPIED = "Copied!"
private const val INVALID = "Invalid"

/** Offset of the color-picker popup from its button. */
private const val PICKER_OFFSET = 44
