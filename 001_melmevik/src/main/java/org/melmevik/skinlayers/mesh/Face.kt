/*
 * Lists the six box faces with the axis and unit step of each outward normal.
 */
package org.melmevik.skinlayers.mesh

enum class Face(val axis: Axis, val stepX: Int, val stepY: Int, val stepZ: Int) {
    DOWN(Axis.Y, 0, -1, 0),
    UP(Axis.Y, 0, 1, 0),
    NORTH(Axis.Z, 0, 0, -1),
    SOUTH(Axis.Z, 0, 0, 1),
    WEST(Axis.X, -1, 0, 0),
    EAST(Axis.X, 1, 0, 0),
    ;

    // unit step along the outward normal, +1 or -1
    val step: Int = stepX + stepY + stepZ

    /**
     * Relies on opposite faces sitting at ordinals 2k and 2k+1; xor 1 swaps NORTH (2) and SOUTH
     * (3).
     */
    val opposite: Face get() = VALUES[ordinal xor 1]

    companion object {
        val VALUES: Array<Face> = entries.toTypedArray()
    }
}
