/* Stand-in for the game's client-side player (a game engine is not rebuilt): its skin location. */
package net.minecraft.unmapped;

import java.util.Map;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resource.SkinManager;

public class C_23527099 extends C_40996800 {
    public C_23527099(GameProfile profile) {
        super(profile);
    }

    /** the skin: the profile's loaded skin texture, else the default skin for its uuid */
    public C_22168528 m_68930603() {
        SkinManager skins = Minecraft.m_20213497().m_00917909();
        Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> textures = skins.m_22524589(profile);
        MinecraftProfileTexture skin = textures.get(MinecraftProfileTexture.Type.SKIN);
        return skin != null ? skins.m_65195975(skin, MinecraftProfileTexture.Type.SKIN) : C_24605386.m_86876235(m_18695985(profile));
    }
}
