/*
 * Points a skull's head overlay part at the skin-layer head mesh of the skull's owner. bind always
 * detaches first. It reattaches only if skulls are enabled, the items toggle allows it while
 * itemRender is set, a profile is present, and the skull cache holds a head mesh for the resolved
 * skin. itemRender is shared state set by callers around item drawing; clear only detaches.
 */
package org.melmevik.skinlayers

import com.mojang.authlib.GameProfile
import com.mojang.authlib.minecraft.MinecraftProfileTexture

import kotlin.jvm.JvmStatic

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_24605386
import net.minecraft.unmapped.C_40996800
import net.minecraft.unmapped.C_94760802

import org.melmevik.skinlayers.config.SkinLayersConfig
import org.melmevik.skinlayers.render.MeshHost
import org.melmevik.skinlayers.render.MeshOffset
import org.melmevik.skinlayers.skin.SkinMeshCache

/**
 * swaps the skull head overlay part (a [MeshHost], like the player overlay parts) to the
 * skin-layer mesh for a skull's owner, and back to null otherwise.
 */
object SkullLayerBinder {
    /**
     * True while drawing a skull as an item; picks the `skullsItems` toggle.
     */
    @JvmStatic
    var itemRender: Boolean = false

    /** Swap or clear [overlay]'s mesh for [profile], honoring the skulls (+ items) toggles. */
    @JvmStatic
    fun bind(overlay: C_94760802?, profile: GameProfile?) {
        // An overlay that is not a MeshHost is left untouched, not even detached.
        val host = overlay as? MeshHost ?: return

        host.attach(null, null) // start detached; only re-attached once every check passes
        if (!SkinLayersConfig.enableSkulls.get()) return
        if (itemRender && !SkinLayersConfig.enableSkullsItems.get()) return

        // A profile-less skull keeps the detached state set just above.
        if (profile == null) return

        val skin = skinOf(profile)
        // A missing skull mesh set, or a set without a head, also leaves the part detached.
        val meshes = SkinMeshCache.forSkull(skin) ?: return
        val head = meshes.head ?: return
        host.attach(head, MeshOffset.SKULL)
    }

    /** Detach [overlay]'s mesh. */
    @JvmStatic
    fun clear(overlay: C_94760802?) {
        (overlay as? MeshHost)?.attach(null, null)
    }

    // the profile's skin texture if it has one, otherwise the default skin for its uuid
    private fun skinOf(profile: GameProfile): C_22168528 {
        val provider = Minecraft.m_20213497().m_00917909()
        // Uses the profile's SKIN entry when the texture map has one and loads it through the
        // provider. Otherwise it falls back to the default skin derived from the profile.
        return provider.m_22524589(profile)?.get(MinecraftProfileTexture.Type.SKIN)?.let { skin ->
                provider.m_65195975(skin, MinecraftProfileTexture.Type.SKIN)!!
            } ?: C_24605386.m_86876235(C_40996800.m_18695985(profile))!!
    }
}
