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

    // crosshair: colour and blending, kept as GL would keep them
    /** the current colour, r g b a */
    public static final float[] color = {1, 1, 1, 1};
    public static boolean blend;
    /** the blend function: source and destination factors for colour, then for alpha */
    public static final int[] blendFunc = {1, 0, 1, 0};

    /** colour */
    public static void m_64365553(float r, float g, float b, float a) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
        GL11.glColor4f(r, g, b, a);
    }

    /** enable blend */
    public static void m_65692258() {
        blend = true;
        GL11.glEnable(GL11.GL_BLEND);
    }

    /** blend function, separate for colour and alpha */
    public static void m_55656894(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        blendFunc[0] = srcRgb;
        blendFunc[1] = dstRgb;
        blendFunc[2] = srcAlpha;
        blendFunc[3] = dstAlpha;
        org.lwjgl.opengl.GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }
}
