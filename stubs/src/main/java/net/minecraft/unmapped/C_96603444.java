/* Stand-in for the game's tessellator (a game engine is not rebuilt): draw sends the built vertices to GL11 as one draw call. */
package net.minecraft.unmapped;

import net.minecraft.client.render.BufferBuilder;
import org.lwjgl.opengl.GL11;

public class C_96603444 {
    private static final C_96603444 INSTANCE = new C_96603444();
    private final BufferBuilder buffer = new BufferBuilder();

    /** the instance */
    public static C_96603444 m_23865043() {
        return INSTANCE;
    }

    /** the buffer */
    public BufferBuilder m_74061400() {
        return buffer;
    }

    /** draw */
    public void m_70070273() {
        if (!buffer.vertices().isEmpty()) {
            GL11.glDrawArrays(buffer.mode(), 0, buffer.vertices().size());
        }
        buffer.reset();
    }
}
