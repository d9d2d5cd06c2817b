/*
 * Stand-in for the game client (a game engine is not rebuilt): the one instance the mods reach
 * through m_20213497() or getInstance(), holding what they read.
 */
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** what runs once a client tick (the event system posts its tick event from here) */
    public static final List<Runnable> TICK_HOOKS = new ArrayList<>();

    public static Minecraft m_20213497() {
        return INSTANCE;
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void tick() {
        for (Runnable hook : List.copyOf(TICK_HOOKS)) {
            hook.run();
        }
    }

    /** the window's size in pixels */
    public int displayWidth = 960;
    public int displayHeight = 640;
    /** the open screen, or null in game */
    public net.minecraft.client.gui.screen.Screen screen;

    /** Shows a screen (null: back to the game): the old one is told it is removed, the new one is built. */
    public void setScreen(net.minecraft.client.gui.screen.Screen next) {
        net.minecraft.client.gui.screen.Screen old = screen;
        screen = next;
        if (old != null && old != next) {
            old.removed();
        }
        if (next != null) {
            next.init(displayWidth, displayHeight);
        }
    }
}
