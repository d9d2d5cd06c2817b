/*
 * Picks and applies the matrix transform that fits a layer mesh onto its body part. The companion
 * builds every offset once, and arm offsets sit in an array indexed by bit flags, so callers share
 * instances. apply takes the head path only for HEAD and the limb path for every other shape,
 * reading sizes from SkinLayersConfig on each call.
 */
package org.melmevik.skinlayers.render

import net.minecraft.unmapped.C_37925375
import org.melmevik.skinlayers.config.SkinLayersConfig

/**
 * The transform applied before rendering a mesh part, scaling and shifting it onto
 * its body part.
 */
class MeshOffset(
    private val shape: MeshShape,
    private val mirrored: Boolean = false,
    private val firstPerson: Boolean = false,
    private val skull: Boolean = false,
) {
    companion object {
        /** Vertical scale of limb meshes. */
        private const val HEIGHT_SCALE = 1.035f

        /** The head part's scale pivot, in blocks above the origin. */
        private const val HEAD_PIVOT = 0.25f

        /** How far short of the pivot the head is moved back, in blocks. */
        private const val HEAD_DROP = 0.04f

        /** Pixels per block. */
        private const val PIXELS_PER_BLOCK = 16f

        /**
         * The bit flags combine into an ARMS index from 0 to 7; a mirrored slim third-person arm,
         * for example, is 1 or 2 = 3.
         */
        private const val MIRRORED = 1
        private const val SLIM = 2
        private const val FIRST_PERSON = 4

        val HEAD = MeshOffset(MeshShape.HEAD)
        val SKULL = MeshOffset(MeshShape.HEAD, skull = true)
        val BODY = MeshOffset(MeshShape.BODY)
        val LEG = MeshOffset(MeshShape.LEG)

        /** Every arm the renderer uses, keyed by mirroring, arm model, and first person. */
        private val ARMS = Array(8) { flags ->
            MeshOffset(
                if (flags and SLIM != 0) MeshShape.SLIM_ARM else MeshShape.ARM,
                mirrored = flags and MIRRORED != 0,
                firstPerson = flags and FIRST_PERSON != 0,
            )
        }

        /** The offset for an arm with the given mirroring, arm model, and view. */
        fun arm(mirrored: Boolean, slim: Boolean, firstPerson: Boolean): MeshOffset =
            ARMS[(if (mirrored) MIRRORED else 0) or (if (slim) SLIM else 0) or (if (firstPerson) FIRST_PERSON else 0)]
    }

    /** Applies this offset to the current matrix. */
    fun apply() {
        if (shape == MeshShape.HEAD) applyHead() else applyLimb()
    }

    /** Scales the head, or the skull, by its configured voxel size. */
    private fun applyHead() {
        // Both the head and the skull use MeshShape.HEAD, so only the skull flag tells which voxel
        // size to read.
        val voxel = if (skull) SkinLayersConfig.skullVoxelSize.get() else SkinLayersConfig.headVoxelSize.get()
        // Scale about the pivot, then move back by all but HEAD_DROP.
        C_37925375.m_36201038(0f, -HEAD_PIVOT, 0f)
        C_37925375.m_77345436(voxel, voxel, voxel)
        // The two shifts are -0.25 and 0.21 blocks, so they differ by exactly HEAD_DROP.
        C_37925375.m_36201038(0f, HEAD_PIVOT - HEAD_DROP, 0f)
    }

    /** Scales the limb, then shifts it by its shape's inset and y offset. */
    private fun applyLimb() {
        val base = if (firstPerson) SkinLayersConfig.firstPersonPixelScaling.get() else SkinLayersConfig.baseVoxelSize.get()
        val width = if (shape == MeshShape.BODY) SkinLayersConfig.bodyVoxelWidthSize.get() else base
        C_37925375.m_77345436(width, HEIGHT_SCALE, base)
        // Mirroring flips the inset's side: an ARM shifts by 0.998 / 16, about 0.0624 blocks, and
        // a mirrored one by about -0.0624.
        val inset = if (mirrored) -shape.inset else shape.inset
        C_37925375.m_36201038(inset / PIXELS_PER_BLOCK, shape.yOffset / PIXELS_PER_BLOCK, 0f)
    }
}
