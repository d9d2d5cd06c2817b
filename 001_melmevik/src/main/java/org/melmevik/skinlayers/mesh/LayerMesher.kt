/*
 * Turns one skin layer of one model box into a mesh of unit cubes, one cube per present texel, and
 * returns it as a flat quad stream. build walks every cell of every box face. For each present
 * texel, addVoxel builds a mask of the cube faces that neighbours hide, and emitVoxel writes the
 * remaining faces through writeQuad into a single QuadBuffer. The corners and mitres arrays are
 * scratch state shared by these methods; they are overwritten for each voxel and face. The buffer
 * and the occupied flag are never reset, so a second build call appends to the quads of the first.
 */
package org.melmevik.skinlayers.mesh

import kotlin.math.sign

/**
 * Voxel mesher for one skin layer of one character model box. See [build].
 */
internal class LayerMesher(
    private val pixels: SkinPixels,
    private val box: BoxLayout,
    /** Fast rendering: hide each voxel's outward face and add the box's outer shell instead. */
    private val fastRender: Boolean,
) {
    private val buffer = QuadBuffer()
    /**
     * Texture size as floats so writeQuad can turn texel coordinates into 0..1 UVs: texel u 8 on a
     * 64-wide texture gives 0.125.
     */
    private val texWidth = pixels.width.toFloat()
    private val texHeight = pixels.height.toFloat()

    /**
     * The four corners (x, y, z each) of the quad currently being written. Reused for every face;
     * collapsed to a triangle when the face is mitred (see [collapseCorner]).
     */
    private val corners = FloatArray(12)

    /**
     * Per axis, the mitre applied to faces of that axis (see [Mitre]), valid only for the current
     * voxel (reset in [addVoxel]).
     */
    private val mitres = arrayOfNulls<Mitre>(3)

    /**
     * Box corner in model space, set by build before any quad is written; emitVoxel offsets each
     * cell from it and writeBoxFace uses it as the shell's corner.
     */
    private var originX = 0f
    private var originY = 0f
    private var originZ = 0f

    /**
     * Whether [build] has seen at least one present pixel; with [fastRender] the outer box is only
     * added if so.
     */
    private var occupied = false

    /**
     * Meshes the layer: every present pixel becomes a unit voxel on its box face, with the faces
     * hidden that a neighbouring pixel covers. The origin centres the box on x and z; its y is
     * [pivotOffset], or [pivotOffset] minus the box height when not [topPivot].
     *
     * Returns the quad data (see [QuadBuffer]), or null when no quad was written.
     */
    fun build(topPivot: Boolean, pivotOffset: Float): FloatArray? {
        // Example: a box 8 wide, 12 high and 4 deep with topPivot false and pivotOffset 0 gets
        // origin (-4, -12, -2).
        originX = -box.width / 2f
        originY = if (topPivot) pivotOffset else -box.height + pivotOffset
        originZ = -box.depth / 2f

        // Absent texels emit nothing, so the visiting order only decides the order of quads in the
        // stream.
        for (face in Face.VALUES) {
            val extent = box.sizeOf(face)
            for (iu in 0 until extent.u) {
                for (iv in 0 until extent.v) {
                    addVoxel(face, Uv(iu, iv))
                }
            }
        }

        // A layer with no present pixel gets no shell either, so build still returns null.
        if (fastRender && occupied) appendOuterBox()

        // Null when nothing was written; otherwise the floats trimmed to the written length.
        return buffer.takeIf { it.quadCount != 0 }?.toFloatArray()
    }

    private fun addVoxel(face: Face, faceUv: Uv) {
        val texel = box.texelOf(face, faceUv)
        // absent pixels emit nothing
        if (!pixels.isPresent(texel)) return
        occupied = true

        // `hidden` collects the faces to hide: those covered by a present neighbour on the same box
        // face or, past its edge, on the adjacent side face. A solid pixel is only covered by
        // solid neighbours (see [covers]).
        val cell = box.cellOf(face, faceUv)
        val solid = pixels.isSolid(texel)
        // Cleared per voxel because addMitre fills it only during this voxel's loop and emitVoxel
        // reads it afterwards.
        mitres.fill(null)
        var hidden = 0
        var exposed = false
        var pullsRim = false
        for (side in Face.VALUES) {
            // Only the four sides around the face are checked here; the outward face and the inner
            // face are decided after the loop.
            if (side.axis == face.axis) continue
            val sideCell = cell + side
            val sideFaceCell = box.project(face, sideCell)
            if (!box.contains(face, sideFaceCell)) {
                // the neighbour lies past the face's edge: look at the adjacent side face
                exposed = true
                // The texel on the side face that meets this cell across the edge.
                val across = box.texelOf(side, box.project(side, cell))
                if (pixels.isPresent(across)) {
                    pullsRim = true
                    hidden = hidden or bit(side)
                    // The cube faces on the third axis become triangles, cut towards the inner
                    // side and this side.
                    addMitre(face.opposite, side)
                } else {
                    // One step inward from the cell. A pixel there on the side face still means
                    // the inner face is hidden.
                    val behind = cell - face
                    if (pixels.isPresent(box.texelOf(side, box.project(side, behind)))) {
                        pullsRim = true
                    }
                }
            } else {
                val sideTexel = box.texelOf(face, sideFaceCell)
                if (pixels.isPresent(sideTexel)) {
                    // A translucent texel is hidden by any present neighbour; a solid one only by
                    // a solid neighbour, so a solid texel next to a translucent one keeps that
                    // face.
                    if (covers(solid, sideTexel)) hidden = hidden or bit(side)
                } else {
                    // empty neighbour: a pixel on the side face just past the edge can still cover
                    // this face
                    val beyond = sideCell + side
                    // This is only checked when the next cell past the empty one falls off the
                    // face.
                    if (!box.contains(face, box.project(face, beyond))) {
                        val beyondTexel = box.texelOf(side, box.project(side, beyond))
                        if (pixels.isPresent(beyondTexel) && covers(solid, beyondTexel)) {
                            hidden = hidden or bit(side)
                        }
                    }
                }
            }
        }

        // the inner face only shows on a border voxel with nothing on the adjacent side face
        if (!exposed || pullsRim) hidden = hidden or bit(face.opposite)
        if (fastRender) hidden = hidden or bit(face) // outer face, covered by the outer box

        emitVoxel(cell, texel, hidden)
    }

    /**
     * True when the neighbour at texel hides a face of a voxel whose solidity is solid.
     */
    private fun covers(solid: Boolean, texel: Uv) = !solid || pixels.isSolid(texel)

    /**
     * Writes the voxel's faces, skipping those whose bit is set in [hidden] (see [addVoxel]). A face
     * whose axis has a mitre registered by [addMitre] is written as a triangle.
     */
    private fun emitVoxel(cell: Cell, texel: Uv, hidden: Int) {
        val x = originX + cell.x
        val y = originY + cell.y
        val z = originZ + cell.z
        for (face in Face.VALUES) {
            // A set bit means the face is hidden by a neighbour or by fast mode.
            if (hidden and bit(face) != 0) continue
            // unit quad, collapsed to a triangle when mitred
            setCorners(face, x, y, z, 1f, 1f, 1f)
            val mitre = mitres[face.axis.ordinal]
            if (mitre != null) collapseCorner(mitre)
            // Every face of the cube maps the same single texel, so all sides of a voxel show that
            // pixel's colour.
            writeQuad(face, texel.u, texel.u + 1, texel.v, texel.v + 1)
        }
    }

    /**
     * Collapses the current quad in [corners] to a triangle by dropping the corner that lies
     * furthest along [Mitre.a], ties broken by [Mitre.b].
     */
    private fun collapseCorner(mitre: Mitre) {
        // find the corner to drop
        var drop = 0
        // Keeps the furthest corner found so far: a later corner replaces drop only when drop is
        // not at least as far along a, then b.
        for (i in 1..3) if (!isOuter(drop, i, mitre)) drop = i
        // move the three remaining corners to the front
        var write = 0
        for (slot in 0..3) {
            if (slot == drop) continue
            corners[write * 3] = corners[slot * 3]
            corners[write * 3 + 1] = corners[slot * 3 + 1]
            corners[write * 3 + 2] = corners[slot * 3 + 2]
            write++
        }
        // the buffer takes four corners: repeat the last kept one so the quad renders as a triangle
        corners[9] = corners[6]
        corners[10] = corners[7]
        corners[11] = corners[8]
    }

    /** Whether corner [i] lies beyond [j] along [Mitre.a], or on a tie at least as far along [Mitre.b]. */
    private fun isOuter(i: Int, j: Int, mitre: Mitre): Boolean {
        val axisA = compare(i, j, mitre.a)
        if (axisA != 0) return axisA > 0
        val axisB = compare(i, j, mitre.b)
        // On a full tie this returns true, so the earlier corner stays the one dropped.
        return axisB == 0 || axisB > 0
    }

    /** Sign of how far corner [i] leads corner [j] in the direction of [axis]. */
    private fun compare(i: Int, j: Int, axis: Face): Int {
        // Takes the coordinate difference on the axis of that face and signs it by axis.step, so
        // the comparison follows the face's direction rather than the raw coordinate.
        val along = axis.axis.choose(
            corners[i * 3] - corners[j * 3],
            corners[i * 3 + 1] - corners[j * 3 + 1],
            corners[i * 3 + 2] - corners[j * 3 + 2],
        )
        // Returns -1, 0 or 1; a tie is 0 whatever the sign of the zero.
        return (along * axis.step).sign.toInt()
    }

    private fun writeQuad(face: Face, fromU: Int, toU: Int, fromV: Int, toV: Int) {
        val minU = fromU / texWidth
        val maxU = toU / texWidth
        val minV = fromV / texHeight
        val maxV = toV / texHeight

        // The face direction is written as the quad's normal header.
        buffer.beginQuad(face.stepX.toFloat(), face.stepY.toFloat(), face.stepZ.toFloat())

        // U runs from max to min across corners 0 and 1. A collapsed quad's fourth vertex repeats
        // the third position but keeps maxU, maxV.
        buffer.vertex(corners[0], corners[1], corners[2], maxU, minV)
        buffer.vertex(corners[3], corners[4], corners[5], minU, minV)
        buffer.vertex(corners[6], corners[7], corners[8], minU, maxV)
        buffer.vertex(corners[9], corners[10], corners[11], maxU, maxV)
    }

    private fun setCorners(face: Face, x: Float, y: Float, z: Float, width: Float, height: Float, depth: Float) {
        val offsets = CubeCorners.of(face)
        // Each of the four corners is the face's unit offset scaled by the given size, so the same
        // call serves a voxel (1, 1, 1) and the whole box.
        for (i in 0 until 12 step 3) {
            corners[i] = x + offsets[i] * width
            corners[i + 1] = y + offsets[i + 1] * height
            corners[i + 2] = z + offsets[i + 2] * depth
        }
    }

    /**
     * Appends the six faces of the layer's full box, with UVs taken from the box's texture offset
     * in the usual cube layout. Fast rendering only - see [build].
     */
    private fun appendOuterBox() {
        // Example with texU 0, texV 0, width 8, height 12, depth 4: west u 0–4, north 4–12, east
        // 12–16, south 16–24, all with v 4–16; down u 4–12 with v 0–4; up u 12–20 with v from 4 to
        // 0.
        val uWestBothEnds = box.texU
        val uWestViewable = uWestBothEnds + box.depth
        val uNorthViewable = uWestViewable + box.width
        val uEastViewable = uNorthViewable + box.depth
        val vTopTopEdge = box.texV
        val vTopBottomEdge = vTopTopEdge + box.depth
        val vSideBottomEdge = vTopBottomEdge + box.height

        writeBoxFace(Face.WEST, uWestBothEnds, uWestViewable, vTopBottomEdge, vSideBottomEdge)
        writeBoxFace(Face.NORTH, uWestViewable, uNorthViewable, vTopBottomEdge, vSideBottomEdge)
        writeBoxFace(Face.EAST, uNorthViewable, uEastViewable, vTopBottomEdge, vSideBottomEdge)
        writeBoxFace(Face.SOUTH, uEastViewable, uEastViewable + box.width, vTopBottomEdge, vSideBottomEdge)
        writeBoxFace(Face.DOWN, uWestViewable, uNorthViewable, vTopTopEdge, vTopBottomEdge)
        // Unlike the other faces, UP passes its V bounds high first, so its texture is flipped
        // vertically.
        writeBoxFace(Face.UP, uNorthViewable, uNorthViewable + box.width, vTopBottomEdge, vTopTopEdge)
    }

    private fun writeBoxFace(face: Face, fromU: Int, toU: Int, fromV: Int, toV: Int) {
        setCorners(face, originX, originY, originZ, box.width.toFloat(), box.height.toFloat(), box.depth.toFloat())
        writeQuad(face, fromU, toU, fromV, toV)
    }

    /** The bit of [face] in a hidden-face mask. */
    private fun bit(face: Face) = 1 shl face.ordinal

    /** Records a mitre for the faces on the axis perpendicular to both [face] and [axis]. */
    private fun addMitre(face: Face, axis: Face) {
        // The caller always passes faces on different axes, so the first remaining axis is the one
        // perpendicular to both.
        for (other in Axis.VALUES) {
            if (face.axis != other && axis.axis != other) {
                mitres[other.ordinal] = Mitre(face, axis)
                return
            }
        }
    }

    /**
     * A corner cut for the faces of one axis: the dropped corner is found along [a], then [b]
     * (see [collapseCorner]).
     */
    private data class Mitre(val a: Face, val b: Face)
}
