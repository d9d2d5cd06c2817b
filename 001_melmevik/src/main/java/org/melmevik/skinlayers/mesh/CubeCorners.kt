/*
 * Holds the four unit-cube corners of each face's quad, ready to be scaled and offset into a box's
 * vertices.
 */
package org.melmevik.skinlayers.mesh

/**
 * of indexes rows by ordinal, so the rows must follow Face's declaration order. It returns the
 * shared array itself rather than a copy, so callers must not write to it.
 */
object CubeCorners {

    // corner offsets of each face in unit-cube coordinates, one row of four
    // corners per face, in Face order
    private val OFFSETS = arrayOf(
        floatArrayOf(
            1f, 0f, 1f,
            0f, 0f, 1f,
            0f, 0f, 0f,
            1f, 0f, 0f,
        ),
        floatArrayOf(
            1f, 1f, 0f,
            0f, 1f, 0f,
            0f, 1f, 1f,
            1f, 1f, 1f,
        ),
        floatArrayOf(
            1f, 0f, 0f,
            0f, 0f, 0f,
            0f, 1f, 0f,
            1f, 1f, 0f,
        ),
        floatArrayOf(
            0f, 0f, 1f,
            1f, 0f, 1f,
            1f, 1f, 1f,
            0f, 1f, 1f,
        ),
        floatArrayOf(
            0f, 0f, 0f,
            0f, 0f, 1f,
            0f, 1f, 1f,
            0f, 1f, 0f,
        ),
        floatArrayOf(
            1f, 0f, 1f,
            1f, 0f, 0f,
            1f, 1f, 0f,
            1f, 1f, 1f,
        ),
    )

    // the four corner offsets of the given face, in unit-cube coordinates
    fun of(face: Face): FloatArray = OFFSETS[face.ordinal]

}
