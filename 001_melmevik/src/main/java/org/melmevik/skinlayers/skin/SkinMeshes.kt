/*
 * Builds one compiled overlay mesh per body part from a skin's pixels and holds them until dispose
 * releases them. build meshes all six parts, and buildSkull meshes only the head. Each part goes
 * through LayerMesher with the current fastRender setting, and a null result from the mesher
 * leaves that part null. Owners must call dispose once the meshes are no longer needed.
 */
package org.melmevik.skinlayers.skin

import org.melmevik.skinlayers.config.SkinLayersConfig
import org.melmevik.skinlayers.mesh.BoxLayout
import org.melmevik.skinlayers.mesh.LayerMesher
import org.melmevik.skinlayers.mesh.SkinPixels
import org.melmevik.skinlayers.render.CompiledMesh

class SkinMeshes(
    val head: CompiledMesh?,
    val body: CompiledMesh? = null,
    val leftArm: CompiledMesh? = null,
    val rightArm: CompiledMesh? = null,
    val leftLeg: CompiledMesh? = null,
    val rightLeg: CompiledMesh? = null,
) {
    /**
     * Releases every part that was built; parts left null, such as all but the head for a skull,
     * are skipped.
     */
    fun dispose() {
        head?.dispose()
        body?.dispose()
        leftArm?.dispose()
        rightArm?.dispose()
        leftLeg?.dispose()
        rightLeg?.dispose()
    }

    companion object {
        // Pivot offsets handed to the mesher for the head and the arms.
        private const val HEAD_PIVOT = 0.6f
        private const val ARM_PIVOT = -2.0f

        // Cube sizes and texture offsets of the overlay layers (arms pick their width at build time).
        private val HEAD = BoxLayout(8, 8, 8, 32, 0)
        private val BODY = BoxLayout(8, 12, 4, 16, 32)
        private val LEFT_LEG = BoxLayout(4, 12, 4, 0, 48)
        private val RIGHT_LEG = BoxLayout(4, 12, 4, 0, 32)

        fun build(pixels: SkinPixels, slim: Boolean): SkinMeshes {
            // Slim skins use three-pixel-wide arms, so slim = true yields BoxLayout(3, 12, 4, ...)
            // for both arms.
            val armW = if (slim) 3 else 4
            return SkinMeshes(
                mesh(pixels, HEAD, topPivot = false, pivotOffset = HEAD_PIVOT),
                mesh(pixels, BODY, topPivot = true),
                mesh(pixels, BoxLayout(armW, 12, 4, 48, 48), topPivot = true, pivotOffset = ARM_PIVOT),
                mesh(pixels, BoxLayout(armW, 12, 4, 40, 32), topPivot = true, pivotOffset = ARM_PIVOT),
                mesh(pixels, LEFT_LEG, topPivot = true),
                mesh(pixels, RIGHT_LEG, topPivot = true),
            )
        }

        // Skulls only carry the head layer.
        fun buildSkull(pixels: SkinPixels): SkinMeshes = SkinMeshes(mesh(pixels, HEAD, topPivot = false, pivotOffset = HEAD_PIVOT))

        /**
         * fastRender is read at each call, so meshes built before a setting change keep the old
         * mode until they are rebuilt.
         */
        private fun mesh(
            pixels: SkinPixels,
            box: BoxLayout,
            topPivot: Boolean,
            pivotOffset: Float = 0f,
        ): CompiledMesh? = LayerMesher(pixels, box, SkinLayersConfig.fastRender.get()).build(topPivot, pivotOffset)?.let(::CompiledMesh)
    }
}
