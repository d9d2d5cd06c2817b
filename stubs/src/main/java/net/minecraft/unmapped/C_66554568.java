/* Stand-in for the game's dynamic texture (a game engine is not rebuilt): an image held in memory under a GL texture id. */
package net.minecraft.unmapped;

import java.awt.image.BufferedImage;

import net.minecraft.client.resource.ResourceManager;
import org.lwjgl.opengl.GL11;

public class C_66554568 implements C_65241354 {
    private static int nextId = 1;

    /** the uploaded image */
    public final BufferedImage image;
    public final int glId = nextId++;
    /** true once the GL texture is deleted */
    public boolean deleted;

    public C_66554568(BufferedImage image) {
        this.image = image;
        GL11.mark("upload texture " + glId + " " + image.getWidth() + "x" + image.getHeight());
    }

    @Override
    public void loadTexture(ResourceManager resources) {
    }

    /** deletes the GL texture */
    public void m_39685013() {
        deleted = true;
        GL11.glDeleteTextures(glId);
    }
}
