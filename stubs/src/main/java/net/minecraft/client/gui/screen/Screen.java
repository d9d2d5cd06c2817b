/*
 * Stand-in for the game's screen base class (a game engine is not rebuilt): its size, init, key
 * typed (Escape closes the screen), closing, and the game's clipboard (held in memory here).
 */
package net.minecraft.client.gui.screen;

import net.minecraft.client.Minecraft;
import org.lwjgl.input.Keyboard;

public class Screen {
    private static String clipboard = "";

    public int width;
    public int height;

    /** Sets the size and builds the screen: the game does this when it shows it or resizes. */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        m_41805697();
    }

    /** init: (re)builds the screen's content */
    public void m_41805697() {
    }

    /** key typed: Escape closes the screen */
    public void m_29116903(char chr, int keyCode) {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            Minecraft.m_20213497().setScreen(null);
        }
    }

    /** the screen is being replaced or closed */
    public void removed() {
    }

    public static String getClipboard() {
        return clipboard;
    }

    public static void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }
}
