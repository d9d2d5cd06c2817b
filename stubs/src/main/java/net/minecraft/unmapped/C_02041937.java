/* Stand-in for the game's GL allocation helper (a game engine is not rebuilt): display list ids through GL11. */
package net.minecraft.unmapped;

import org.lwjgl.opengl.GL11;

public final class C_02041937 {
    private C_02041937() {
    }

    /** generate display lists */
    public static int m_20884853(int count) {
        return GL11.glGenLists(count);
    }

    /** delete display lists */
    public static void m_85760970(int list, int count) {
        GL11.glDeleteLists(list, count);
    }
}
