/* Stand-in for the game's model base (a game engine is not rebuilt): draws parts, marking each in the GL record. */
package net.minecraft.client.model;

import net.minecraft.unmapped.C_94760802;
import org.lwjgl.opengl.GL11;

public abstract class ModelBase {
    protected void renderPart(C_94760802 part, float scale) {
        GL11.mark(part.name);
        part.m_71968273(scale);
    }
}
