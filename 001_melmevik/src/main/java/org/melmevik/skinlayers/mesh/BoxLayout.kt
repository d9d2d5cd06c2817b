/*
 * Converts a pixel on one face of a box both to its source texel in the skin texture and to the
 * box cell it covers, and also converts back from a cell. Face extents come from width, height and
 * depth. The mapping methods do no bounds checks of their own; contains gives that check against
 * sizeOf.
 */
package org.melmevik.skinlayers.mesh

import org.melmevik.skinlayers.mesh.Face.*

// describes how one box of the skin layer is laid out: its size in pixels and
// where it sits in the skin texture
class BoxLayout(
    val width: Int,
    val height: Int,
    val depth: Int,
    val texU: Int,
    val texV: Int,
) {

    // Top and bottom faces span width by depth, front and back span width by height, and the sides
    // span depth by height. An 8x8x8 box gives 8x8 for every face.
    fun sizeOf(face: Face): Uv = when (face) {
        DOWN, UP -> Uv(width, depth)
        NORTH, SOUTH -> Uv(width, height)
        WEST, EAST -> Uv(depth, height)
    }

    fun contains(face: Face, uv: Uv): Boolean {
        val size = sizeOf(face)
        return uv.u >= 0 && uv.v >= 0 && uv.u < size.u && uv.v < size.v
    }

    // where the given face-local pixel comes from in the skin texture
    fun texelOf(face: Face, uv: Uv): Uv {
        // Example with width 8, depth 8 and texU 32: a pixel at u=0 lands at x=32 for WEST, 40 for
        // NORTH, 48 for EAST and 56 for SOUTH.
        val x = texU + uv.u + when (face) {
            DOWN, NORTH -> depth
            UP, EAST -> depth + width
            SOUTH -> depth + width + depth
            WEST -> 0
        }
        val y = texV + uv.v + when (face) {
            DOWN, UP -> 0
            else -> depth
        }
        return Uv(x, y)
    }

    // maps a face-local pixel to the cell of the box it sits on
    fun cellOf(face: Face, uv: Uv): Cell {
        val x = when (face) {
            DOWN, UP, NORTH -> uv.u
            SOUTH -> width - 1 - uv.u
            WEST -> 0
            EAST -> width - 1
        }
        val y = when (face) {
            DOWN -> 0
            UP -> height - 1
            else -> uv.v
        }
        val z = when (face) {
            DOWN, UP -> depth - 1 - uv.v
            NORTH -> 0
            SOUTH -> depth - 1
            WEST -> depth - 1 - uv.u
            EAST -> uv.u
        }
        return Cell(x, y, z)
    }

    // maps a box cell onto the given face's layout; the inverse of cellOf
    fun project(face: Face, cell: Cell): Uv {
        val u = when (face) {
            DOWN, UP, NORTH -> cell.x
            SOUTH -> width - 1 - cell.x
            WEST -> depth - 1 - cell.z
            EAST -> cell.z
        }
        val v = when (face) {
            DOWN, UP -> depth - 1 - cell.z
            else -> cell.y
        }
        return Uv(u, v)
    }

}
