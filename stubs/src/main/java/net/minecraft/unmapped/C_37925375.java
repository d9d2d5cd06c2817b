/* Stand-in for the game's GL state manager (a game engine is not rebuilt): passes each call to GL11, which records it. */
package net.minecraft.unmapped;

import org.lwjgl.opengl.GL11;

public final class C_37925375 {
    private C_37925375() {
    }

    /** translate */
    public static void m_36201038(float x, float y, float z) {
        GL11.glTranslatef(x, y, z);
    }

    /** push matrix */
    public static void m_55305366() {
        GL11.glPushMatrix();
    }

    /** pop matrix */
    public static void m_23590488() {
        GL11.glPopMatrix();
    }

    /** rotate by degrees about an axis */
    public static void m_51248307(float angle, float x, float y, float z) {
        GL11.glRotatef(angle, x, y, z);
    }

    /** scale */
    public static void m_77345436(float x, float y, float z) {
        GL11.glScalef(x, y, z);
    }

    /** call a display list */
    public static void m_52628043(int list) {
        GL11.glCallList(list);
    }
}
