/*
 * Attaches skin-layer meshes to the six overlay parts of a player model on each call to bind. bind
 * first detaches every part through clear, then stops early if the client's f_26407825 is null, if
 * the player is beyond the LOD distance outside the first-person pass, or if the cache has no
 * meshes for the skin. Any early return leaves the model bare. Otherwise each enabled layer is
 * attached with its offset. firstPerson is shared state set by callers: it skips the distance
 * check and is passed into the arm offsets.
 */
package org.melmevik.skinlayers

import kotlin.jvm.JvmStatic

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_06682593
import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_23527099
import net.minecraft.unmapped.C_94760802
import net.minecraft.unmapped.C_97448347

import org.melmevik.skinlayers.config.SkinLayersConfig
import org.melmevik.skinlayers.render.CompiledMesh
import org.melmevik.skinlayers.render.MeshHost
import org.melmevik.skinlayers.render.MeshOffset
import org.melmevik.skinlayers.skin.SkinMeshCache

/**
 * Attaches skin-layer meshes to the overlay parts of a player model.
 *
 *  - [firstPerson] is toggled for the first-person arm pass.
 */
object PlayerLayerBinder {
    private const val PLAYER_SKULL_META = 3
    private const val HELMET_SLOT = 3

    @JvmStatic
    var firstPerson: Boolean = false

    /** Swap [model]'s six layer parts to the meshes for this [player]'s skin + slim-ness. */
    @JvmStatic
    fun bind(model: C_06682593, player: C_23527099, slim: Boolean) {
        clear(model) // start clean; every enabled layer is attached again below

        val client = Minecraft.m_20213497()
        if (client.f_26407825 == null) return

        // outside the first-person pass, skip players farther from the camera than the configured LOD distance
        if (!firstPerson) {
            val camera = client.m_67314413() ?: return
            val renderDistanceLod: Int = SkinLayersConfig.renderDistanceLOD.get()
            // The value is compared with the squared LOD distance, so 16 gives 256.0. Multiplying
            // by a Double keeps large settings from overflowing Int.
            if (player.m_10588239(camera) > renderDistanceLod * renderDistanceLod.toDouble()) return
        }

        // A null result means no meshes exist for this skin yet, so every part stays detached from
        // the clear above.
        val meshes = SkinMeshCache.forPlayer(getSkinTexture(player), slim) ?: return

        // the hat layer is left off while a mob head is worn
        if (SkinLayersConfig.enableHat.get() && !wearsMobHead(player)) attach(model.f_30250628, meshes.head, MeshOffset.HEAD)
        if (SkinLayersConfig.enableJacket.get()) attach(model.f_08571954, meshes.body, MeshOffset.BODY)
        // Left sleeve is unmirrored and right sleeve mirrored; both arm offsets also depend on
        // slim and firstPerson.
        if (SkinLayersConfig.enableLeftSleeve.get()) attach(model.f_22594474, meshes.leftArm, armOffset(mirrored = false, slim))
        if (SkinLayersConfig.enableRightSleeve.get()) attach(model.f_44236273, meshes.rightArm, armOffset(mirrored = true, slim))
        if (SkinLayersConfig.enableLeftPants.get()) attach(model.f_35872832, meshes.leftLeg, MeshOffset.LEG)
        if (SkinLayersConfig.enableRightPants.get()) attach(model.f_41496863, meshes.rightLeg, MeshOffset.LEG)
    }

    /** Detach every layer mesh from [model]. */
    fun clear(model: C_06682593) {
        attach(model.f_30250628, null, null)
        attach(model.f_08571954, null, null)
        attach(model.f_22594474, null, null)
        attach(model.f_44236273, null, null)
        attach(model.f_35872832, null, null)
        attach(model.f_41496863, null, null)
    }

    private fun armOffset(mirrored: Boolean, slim: Boolean): MeshOffset =
        MeshOffset.arm(mirrored, slim, firstPerson)

    /**
     * Parts that are not a MeshHost are silently skipped; passing null mesh and offset detaches.
     */
    private fun attach(part: C_94760802, mesh: CompiledMesh?, offset: MeshOffset?) {
        (part as? MeshHost)?.attach(mesh, offset)
    }

    private fun getSkinTexture(player: C_23527099): C_22168528 = player.m_68930603()

    // a skull item whose meta is not the player-skull one counts as a mob head
    private fun wearsMobHead(player: C_23527099): Boolean {
        // An empty slot 3 means no mob head, so the hat stays enabled.
        val helmet = player.m_37372558(HELMET_SLOT) ?: return false
        // The item is matched by reference, then any meta other than 3 counts as a mob head.
        return helmet.m_23235460() === C_97448347.f_53685217 && helmet.m_21098843() != PLAYER_SKULL_META
    }
}
