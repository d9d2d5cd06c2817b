/*
 * Collects quads as one growing float array. Each quad is a 3-float normal header written by
 * beginQuad, followed by exactly four vertex calls. Space for a whole quad is reserved at the
 * header, so vertex never checks bounds.
 */
package org.melmevik.skinlayers.mesh

/**
 * Growable float stream of quads: a 3-float normal header followed by 4 vertices of
 * x, y, z, u, v.
 */
internal class QuadBuffer(initialQuads: Int = 512) {
    private var data = FloatArray(initialQuads * STRIDE)
    private var cursor = 0

    /**
     * Counts only whole quads, because the integer division rounds down.
     */
    val quadCount: Int get() = cursor / STRIDE

    fun beginQuad(x: Float, y: Float, z: Float) {
        ensure()
        data[cursor] = x
        data[cursor + 1] = y
        data[cursor + 2] = z
        cursor += 3
    }

    fun vertex(x: Float, y: Float, z: Float, u: Float, v: Float) {
        data[cursor] = x
        data[cursor + 1] = y
        data[cursor + 2] = z
        data[cursor + 3] = u
        data[cursor + 4] = v
        cursor += 5
    }

    /**
     * A copy of the written floats only; spare capacity is left out.
     */
    fun toFloatArray(): FloatArray = data.copyOf(cursor)

    private fun ensure() {
        if (cursor + STRIDE > data.size) {
            // Doubles the capacity, or grows further if that is still too small. Example: 512
            // quads give 11776 floats, which grow to 23552.
            data = data.copyOf(maxOf(data.size * 2, cursor + STRIDE))
        }
    }

    companion object {
        /** Floats per quad: one header of 3 + 4 vertices of x, y, z, u, v. */
        const val STRIDE = 3 + 4 * 5
    }
}
