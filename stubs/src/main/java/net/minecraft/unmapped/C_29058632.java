/*
 * Stand-in for the game's GUI drawing helper (a game engine is not rebuilt): the HUD icons atlas and
 * the textured-rectangle draw, which records what it drew with the GL state it drew with.
 */
package net.minecraft.unmapped;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import org.lwjgl.opengl.GL11;

public class C_29058632 {
    /** the HUD icons atlas (256 x 256; the crosshair is its top-left 16 x 16) */
    public static final C_22168528 f_01232700 = new C_22168528("minecraft", "textures/gui/icons.png");

    /** one textured rectangle as drawn: the bound texture, where, which part of it, and the colour and blend state */
    public record Blit(C_22168528 texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
                       float textureWidth, float textureHeight, float[] color, int[] blend) {
        @Override
        public String toString() {
            return String.format("blit %s at %d,%d size %dx%d from %s,%s %dx%d of %sx%s tint %s,%s,%s,%s blend %s",
                    texture, x, y, width, height, num(u), num(v), uWidth, vHeight, num(textureWidth), num(textureHeight),
                    num(color[0]), num(color[1]), num(color[2]), num(color[3]),
                    blend == null ? "off" : blend[0] + "," + blend[1] + "," + blend[2] + "," + blend[3]);
        }

        private static String num(float f) {
            return f == (int) f ? Integer.toString((int) f) : String.format("%.3f", f);
        }
    }

    /** every rectangle drawn, in order */
    public static final List<Blit> DRAWN = new ArrayList<>();

    /** draws the [u, v, uWidth, vHeight] part of the bound texture (of size textureWidth x textureHeight) at x, y stretched to width x height */
    public static void m_83816474(int x, int y, float u, float v, int uWidth, int vHeight, int width, int height,
                                  float textureWidth, float textureHeight) {
        DRAWN.add(new Blit(Minecraft.m_20213497().m_65924382().bound, x, y, width, height, u, v, uWidth, vHeight,
                textureWidth, textureHeight, C_37925375.color.clone(),
                C_37925375.blend ? C_37925375.blendFunc.clone() : null));
        GL11.glDrawArrays(GL11.GL_QUADS, 0, 4);
    }
}
