/* Stand-in for the game's scaled resolution (a game engine is not rebuilt): the GUI size and scale for the window. */
package net.minecraft.unmapped;

import net.minecraft.client.Minecraft;

public class C_43718703 {
    private final int scaledWidth;
    private final int scaledHeight;
    private final int scaleFactor;

    /** the largest scale up to the GUI scale option (0 = auto) that keeps the GUI at least 320 x 240 */
    public C_43718703(Minecraft mc) {
        int limit = mc.f_58088711.guiScale == 0 ? 1000 : mc.f_58088711.guiScale;
        int scale = 1;
        while (scale < limit && mc.f_31800787 / (scale + 1) >= 320 && mc.f_74192110 / (scale + 1) >= 240) {
            scale++;
        }
        scaleFactor = scale;
        scaledWidth = (int) Math.ceil((double) mc.f_31800787 / scale);
        scaledHeight = (int) Math.ceil((double) mc.f_74192110 / scale);
    }

    /** scaled width */
    public int m_39119333() {
        return scaledWidth;
    }

    /** scaled height */
    public int m_16103615() {
        return scaledHeight;
    }

    /** scale factor */
    public int m_51467571() {
        return scaleFactor;
    }
}
