/*
 * Draws a flat quad array from a cached display list: render compiles it on first use, after
 * dispose, or on a scale change, then replays it. Inside the list, emit multiplies only corner
 * positions by the scale, while texture coordinates and normals go in as stored.
 */
package org.melmevik.skinlayers.render

import net.minecraft.unmapped.C_02041937
import net.minecraft.unmapped.C_37925375
import net.minecraft.unmapped.C_90362304
import net.minecraft.unmapped.C_96603444
import org.lwjgl.opengl.GL11
import org.melmevik.skinlayers.mesh.QuadBuffer

/**
 * A mesh baked into a single display list that's replayed every frame, rather than
 * rebuilt each time it's drawn. Each quad in [quads] takes 23 floats: its normal,
 * then four corners of position and texture coordinates. The list is recompiled
 * whenever the scale changes.
 */
class CompiledMesh(private val quads: FloatArray) {
    /** Display list id, or `0` while nothing is compiled. */
    private var displayList = 0

    /** The [scale] the list was last compiled at, to notice when it's out of date. */
    private var compiledScale = Float.NaN

    /** Replays the mesh, recompiling at [scale] first if that's what changed. */
    fun render(scale: Float) {
        // NaN never equals any float, so the first render after construction or dispose always
        // compiles.
        if (displayList == 0 || compiledScale != scale) compile(scale)
        C_37925375.m_52628043(displayList)
    }

    /** Frees the display list. */
    fun dispose() {
        if (displayList != 0) {
            C_02041937.m_85760970(displayList, 1)
            displayList = 0
            compiledScale = Float.NaN
        }
    }

    private fun compile(scale: Float) {
        // An existing id is reused, so a scale change rewrites the same list instead of allocating
        // another.
        if (displayList == 0) displayList = C_02041937.m_20884853(1)
        GL11.glNewList(displayList, GL11.GL_COMPILE)
        emit(scale)
        GL11.glEndList()
        compiledScale = scale
    }

    private fun emit(scale: Float) {
        val tessellator = C_96603444.m_23865043()
        val buffer = tessellator.m_74061400()
        buffer.m_90389466(GL11.GL_QUADS, C_90362304.f_35765083)
        var i = 0
        // quads.size must be a multiple of 23: for a quad at i, the normal sits at i..i+2 and the
        // corners start at i+3, i+8, i+13 and i+18.
        while (i < quads.size) {
            val nx = quads[i]
            val ny = quads[i + 1]
            val nz = quads[i + 2]
            var v = i + 3
            repeat(4) {
                buffer.m_07150154((quads[v] * scale).toDouble(), (quads[v + 1] * scale).toDouble(), (quads[v + 2] * scale).toDouble())
                    .m_37170459(quads[v + 3].toDouble(), quads[v + 4].toDouble())
                    .m_53550389(nx, ny, nz)
                    .m_27858740()
                v += 5
            }
            i += QuadBuffer.STRIDE
        }
        tessellator.m_70070273()
    }
}
