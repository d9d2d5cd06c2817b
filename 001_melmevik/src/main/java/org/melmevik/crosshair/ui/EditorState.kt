/*
 * Holds the editor's mutable model and a bounded undo/redo history of full copies of the pixel
 * colors and shape lists. Callers invoke snapshot before an edit. Undo and redo swap the live
 * state with a stored copy, writing back into the same objects, so anything holding pixels or
 * circles sees the change. paint writes through the grid with mirroring, and neither paint nor
 * clear records history on its own.
 */
package org.melmevik.crosshair.ui

import kotlin.math.roundToInt
import org.melmevik.crosshair.config.Circle
import org.melmevik.crosshair.config.CrosshairCircles
import org.melmevik.crosshair.config.CrosshairPixels
import org.melmevik.crosshair.config.Line
import org.melmevik.crosshair.config.MirrorMode
import org.melmevik.crosshair.config.VectorShape

/**
 * The editable state behind the crosshair editor: a pixel grid, the vector shapes, and
 * undo/redo history. Undo/redo and clearing edit [pixels] and [circles] in place.
 */
class EditorState(
    /** The pixel grid being edited. */
    var pixels: CrosshairPixels,
    /** The vector shapes being edited. */
    var circles: CrosshairCircles,
) {
    /**
     * Oldest entries sit at the front, so trimming drops from the front and undo and redo pop from
     * the back.
     */
    private val undoStack = ArrayDeque<Snapshot>()
    private val redoStack = ArrayDeque<Snapshot>()

    private class Snapshot(val argb: IntArray, val circles: List<VectorShape>)

    val canUndo: Boolean get() = undoStack.isNotEmpty()

    val canRedo: Boolean get() = redoStack.isNotEmpty()

    /**
     * Copies both the color array and the shape list, so later edits cannot alter a saved
     * snapshot.
     */
    private fun current() = Snapshot(pixels.argb.copyOf(), circles.list.toList())

    private fun restore(snapshot: Snapshot) {
        // Copies into the existing array instead of replacing it, so the snapshot array must not
        // be longer than the current grid array.
        snapshot.argb.copyInto(pixels.argb)
        circles.list.clear()
        circles.list.addAll(snapshot.circles)
    }

    /** Save the current state for undo and forget the redo future. */
    fun snapshot() {
        undoStack.addLast(current())
        // Keeps at most 128 steps, so the 129th snapshot evicts the oldest one.
        if (undoStack.size > MAX_HISTORY) undoStack.removeFirst()
        redoStack.clear()
    }

    fun undo(): Boolean {
        val previous = undoStack.removeLastOrNull() ?: return false
        redoStack.addLast(current())
        restore(previous)
        return true
    }

    fun redo(): Boolean {
        val next = redoStack.removeLastOrNull() ?: return false
        undoStack.addLast(current())
        restore(next)
        return true
    }

    /** Clear everything: pixels and shapes. */
    fun clear() {
        pixels.clear()
        circles.list.clear()
    }

    /** Nothing drawn yet: the pixels and shapes are all clear. */
    val isEmpty: Boolean get() = pixels.isEmpty() && circles.isEmpty

    /** Draw one pixel plus its mirrored copies. */
    fun paint(x: Int, y: Int, color: Int, mirror: MirrorMode) {
        // A mirrored coordinate is last minus the original. With size 15, x=2 mirrors to 12, and
        // the centre index 7 maps to itself.
        val last = pixels.size - 1
        pixels.set(x, y, color)
        when (mirror) {
            MirrorMode.NONE -> {}

            MirrorMode.HORIZONTAL -> pixels.set(last - x, y, color)

            MirrorMode.VERTICAL -> pixels.set(x, last - y, color)

            MirrorMode.QUADRANT -> {
                pixels.set(last - x, y, color)
                pixels.set(x, last - y, color)
                pixels.set(last - x, last - y, color)
            }
        }
    }

    private companion object {
        private const val MAX_HISTORY = 128
    }
}

/*
 * Mirror helpers for vector shapes. mirrorShape builds the flipped copies, and removeMirrored
 * reuses those same copies to erase a shape together with its mirrors. Both compare shapes by a
 * rounded value key rather than by object identity.
 */

/** Resolve [mirror] into the full set of symmetric copies of [shape] (original first). */
fun mirrorShape(shape: VectorShape, mirror: MirrorMode, size: Int): List<VectorShape> {
    val s = size.toFloat()
    val variants = when (mirror) {
        MirrorMode.NONE -> listOf(shape)
        MirrorMode.HORIZONTAL -> listOf(shape, shape.flippedX(s))
        MirrorMode.VERTICAL -> listOf(shape, shape.flippedY(s))
        MirrorMode.QUADRANT -> listOf(
            shape,
            shape.flippedX(s),
            shape.flippedY(s),
            shape.flippedX(s).flippedY(s),
        )
    }
    // Drops copies that coincide, such as a shape centred on the mirror axis that flips onto
    // itself, so it is not returned twice.
    return variants.distinctBy { shapeKey(it) }
}

/** Remove the shape plus any of its symmetric copies from [list] (the eraser). */
fun removeMirrored(list: MutableList<VectorShape>, shape: VectorShape, mirror: MirrorMode, size: Int) {
    val targets = mirrorShape(shape, mirror, size).mapTo(HashSet()) { shapeKey(it) }
    list.removeAll { shapeKey(it) in targets }
}

/**
 * Keys are rounded to thousandths, so tiny float differences introduced by flipping still match.
 */
private fun shapeKey(shape: VectorShape): Any = when (shape) {
    is Circle -> listOf(quantize(shape.x), quantize(shape.y), quantize(shape.radius), quantize(shape.thickness), shape.color)
    // endpoints are unordered (a line drawn right-to-left is the same line), so key as a set
    is Line -> listOf(
        setOf(quantize(shape.x1) to quantize(shape.y1), quantize(shape.x2) to quantize(shape.y2)),
        quantize(shape.thickness),
        shape.color,
    )
}

/**
 * For example, 2.0004 becomes 2000 and 2.0006 becomes 2001.
 */
private fun quantize(v: Float): Int = (v * 1000f).roundToInt()
