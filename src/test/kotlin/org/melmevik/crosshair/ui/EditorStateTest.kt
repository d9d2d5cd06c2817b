/*
 * Checks EditorState and the shape mirroring helpers on a 7-cell grid. Pixel mirroring maps cell x
 * to 6 − x, while shape mirroring maps a coordinate to 7 − x, so 1.5 becomes 5.5. The history
 * tests call snapshot before each edit, which is how an edit becomes undoable.
 */
package org.melmevik.crosshair.ui

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.melmevik.crosshair.config.Circle
import org.melmevik.crosshair.config.CrosshairCircles
import org.melmevik.crosshair.config.CrosshairPixels
import org.melmevik.crosshair.config.Line
import org.melmevik.crosshair.config.MirrorMode
import org.melmevik.crosshair.config.VectorShape

/** The editor's state rules: mirrored painting, the undo/redo history, mirrored shapes and their removal. */
class EditorStateTest {
    /**
     * A fresh 7x7 state with no pixels and no shapes.
     */
    private fun state() = EditorState(CrosshairPixels(7), CrosshairCircles(7))

    /**
     * Collects the cells whose colour isn't 0, so the checks ignore the colour value.
     */
    private fun painted(s: EditorState) =
        (0 until 7).flatMap { y -> (0 until 7).filter { x -> s.pixels[x, y] != 0 }.map { x -> x to y } }.toSet()

    @Test
    fun paintWritesTheMirrorCopies() {
        // Horizontal mirroring maps x 1 to 5 and vertical maps y 2 to 4; quadrant combines both.
        val cases = mapOf(
            MirrorMode.NONE to setOf(1 to 2),
            MirrorMode.HORIZONTAL to setOf(1 to 2, 5 to 2),
            MirrorMode.VERTICAL to setOf(1 to 2, 1 to 4),
            MirrorMode.QUADRANT to setOf(1 to 2, 5 to 2, 1 to 4, 5 to 4),
        )
        for ((mode, cells) in cases) {
            val s = state()
            s.paint(1, 2, -1, mode)
            assertEquals(cells, painted(s), "$mode")
        }
        // the centre cell is its own mirror
        val s = state()
        // The centre (3,3) maps onto itself, so quadrant mode paints one cell.
        s.paint(3, 3, -1, MirrorMode.QUADRANT)
        assertEquals(setOf(3 to 3), painted(s))
        s.paint(1, 1, 0xFF00FF00.toInt(), MirrorMode.NONE)
        // Colour 0 erases, so this undoes the paint above and only the centre remains.
        s.paint(1, 1, 0, MirrorMode.NONE)
        assertEquals(setOf(3 to 3), painted(s))
    }

    @Test
    fun historyUndoesRedoesAndForgetsTheFuture() {
        val s = state()
        // Both return false with no history.
        assertFalse(s.undo())
        assertFalse(s.redo())
        assertTrue(s.isEmpty)
        // Each snapshot before an edit records the state that the next undo returns to.
        s.snapshot()
        s.paint(0, 0, -1, MirrorMode.NONE)
        s.snapshot()
        s.circles.list += Circle(3.5f, 3.5f, 2f, 1f, -1)
        assertTrue(s.canUndo && !s.canRedo && !s.isEmpty)
        // The first undo drops the circle but keeps the painted cell.
        assertTrue(s.undo())
        assertEquals(0, s.circles.list.size)
        assertEquals(setOf(0 to 0), painted(s))
        assertTrue(s.undo())
        // The second undo reaches the empty start, and redo is now possible.
        assertTrue(s.isEmpty && !s.canUndo && s.canRedo)
        assertTrue(s.redo())
        assertEquals(setOf(0 to 0), painted(s))
        // a new edit drops what could still be redone
        s.snapshot()
        // The snapshot just before this clear drops the redo step.
        s.clear()
        assertFalse(s.canRedo)
        assertTrue(s.isEmpty)
        assertTrue(s.undo())
        assertEquals(setOf(0 to 0), painted(s))
        // at most 128 steps are kept
        val long = state()
        // 200 snapshots are taken, but only 128 undo steps remain.
        repeat(200) { long.snapshot(); long.paint(it % 7, it / 7 % 7, -1, MirrorMode.NONE) }
        var undone = 0
        while (long.undo()) undone++
        assertEquals(128, undone)
    }

    @Test
    fun shapesAreMirroredAndRemovedWithTheirCopies() {
        val c = Circle(1.5f, 2f, 1f, 1f, -1)
        assertEquals(listOf<VectorShape>(c), mirrorShape(c, MirrorMode.NONE, 7))
        // Circle x 1.5 mirrors to 7 − 1.5 = 5.5; y is unchanged.
        assertEquals(listOf<VectorShape>(c, Circle(5.5f, 2f, 1f, 1f, -1)), mirrorShape(c, MirrorMode.HORIZONTAL, 7))
        assertEquals(4, mirrorShape(c, MirrorMode.QUADRANT, 7).size)
        // a shape on the mirror axis flips onto itself and is kept once
        assertEquals(1, mirrorShape(Circle(3.5f, 3.5f, 2f, 1f, -1), MirrorMode.QUADRANT, 7).size)
        // A line at x 3.5 is its own horizontal mirror, so only the vertical copy, y 6 to 4, is
        // added.
        assertEquals(2, mirrorShape(Line(3.5f, 1f, 3.5f, 3f, 1f, -1), MirrorMode.QUADRANT, 7).size)

        val other = Line(0f, 0f, 7f, 7f, 2f, -1)
        val list = (mirrorShape(c, MirrorMode.QUADRANT, 7) + other).toMutableList()
        // the hit shape may be any copy; a copy drawn with its ends swapped is the same line
        removeMirrored(list, Circle(5.5f, 5f, 1f, 1f, -1), MirrorMode.QUADRANT, 7)
        assertEquals(listOf<VectorShape>(other), list)
        // The line with its ends swapped still matches and is removed.
        removeMirrored(list, Line(7f, 7f, 0f, 0f, 2f, -1), MirrorMode.NONE, 7)
        assertTrue(list.isEmpty())
        // without mirroring only the hit shape goes
        val two = mirrorShape(c, MirrorMode.HORIZONTAL, 7).toMutableList()
        // With NONE only the shape that matches is removed; its mirror stays.
        removeMirrored(two, c, MirrorMode.NONE, 7)
        assertEquals(listOf<VectorShape>(Circle(5.5f, 2f, 1f, 1f, -1)), two)
    }
}
