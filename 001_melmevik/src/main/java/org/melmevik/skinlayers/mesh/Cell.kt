/*
 * A unit cell of a box, counted in pixels from the box's lower north-west corner. Adding a face
 * steps one cell along its outward normal (the neighbour on that side); subtracting steps inward.
 */
package org.melmevik.skinlayers.mesh

data class Cell(val x: Int, val y: Int, val z: Int) {
    operator fun plus(face: Face): Cell = Cell(x + face.stepX, y + face.stepY, z + face.stepZ)

    operator fun minus(face: Face): Cell = Cell(x - face.stepX, y - face.stepY, z - face.stepZ)
}
