/* Stand-in for the game's window (a game engine is not rebuilt): the default 854x480 window and its automatic GUI scale. */
package com.mojang.blaze3d.platform;

public class Window {
    private final int width = 854;
    private final int height = 480;

    /** the largest GUI scale that keeps at least 320x240 GUI units */
    public int getGuiScale() {
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }

    public int getGuiScaledHeight() {
        int scale = getGuiScale();
        return (height + scale - 1) / scale;
    }
}
