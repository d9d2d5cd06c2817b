/*
 * Stand-in for the game's skin manager (a game engine is not rebuilt): the textures the session
 * service gave for each profile, and loading a skin texture into the texture manager.
 */
package net.minecraft.client.resource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import net.minecraft.client.texture.TextureManager;
import net.minecraft.unmapped.C_22168528;
import net.minecraft.unmapped.C_63022874;

public class SkinManager {
    /** profile id to the textures known for it */
    public final Map<UUID, Map<MinecraftProfileTexture.Type, MinecraftProfileTexture>> profiles = new HashMap<>();
    private final TextureManager textures;

    public SkinManager(TextureManager textures) {
        this.textures = textures;
    }

    /** the textures known for the profile (empty if none) */
    public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> m_22524589(GameProfile profile) {
        return profiles.getOrDefault(profile.getId(), Map.of());
    }

    /** registers the texture (once) under skins/<hash> and answers that identifier */
    public C_22168528 m_65195975(MinecraftProfileTexture texture, MinecraftProfileTexture.Type type) {
        C_22168528 id = new C_22168528("skins/" + texture.getHash());
        if (textures.m_17123242(id) == null) {
            textures.m_33729172(id, new C_63022874(texture.getUrl()));
        }
        return id;
    }
}
