/*
 * Turns pointer input on the crosshair editor canvas into edits of an EditorState, in one of two
 * modes picked by the current tool. With the pen tool, each pointer position is mapped to a grid
 * cell and painted or erased, and Shift can hold the stroke to a single row or column. With any
 * other tool, a drag from the press point previews a circle or line in draftState, and the shape
 * is committed on release. A right-click with a vector tool removes the topmost shape under the
 * cursor. Every committed edit first calls state.snapshot once, then runs inside mutate and ends
 * with a persist call.
 */
package org.melmevik.crosshair.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import org.melmevik.crosshair.config.Circle
import org.melmevik.crosshair.config.CrosshairProfile
import org.melmevik.crosshair.config.Line
import org.melmevik.crosshair.config.MirrorMode
import org.melmevik.crosshair.config.VectorShape
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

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
    var cell = size.width.toFloat() / cells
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
                        val step = Math.PI.toFloat() / 4f
                        // Rounds the angle to the nearest multiple of π/4. For example, 0.6 rad /
                        // 0.785 ≈ 0.76, which rounds to 1, giving π/4 while keeping the original
                        // length.
                        val angle = (atan2(dy, dx) / step).roundToInt() * step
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
                    is Circle -> shape.radius >= 0.25f
                    is Line -> shape.length >= 0.25f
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
