/* Stand-in for the game's texture manager (a game engine is not rebuilt): textures by identifier. */
package net.minecraft.client.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resource.ResourceManager;
import net.minecraft.unmapped.C_22168528;
import net.minecraft.unmapped.C_65241354;

public class TextureManager {
    private final Map<C_22168528, C_65241354> textures = new HashMap<>();
    private final ResourceManager resources;

    public TextureManager(ResourceManager resources) {
        this.resources = resources;
    }

    /** the texture registered under the identifier, or null */
    public C_65241354 m_17123242(C_22168528 id) {
        return textures.get(id);
    }

    /** loads and registers a texture; false if it could not be loaded */
    public boolean m_33729172(C_22168528 id, C_65241354 texture) {
        try {
            texture.loadTexture(resources);
        } catch (IOException e) {
            return false;
        } finally {
            textures.put(id, texture);
        }
        return true;
    }

    // crosshair: binding
    /** the texture bound last */
    public C_22168528 bound;

    /** binds a texture (GL texture 0 when none is registered under the identifier) */
    public void m_69671809(C_22168528 id) {
        bound = id;
        C_65241354 texture = textures.get(id);
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                texture instanceof net.minecraft.unmapped.C_66554568 d ? d.glId : 0);
    }
}
