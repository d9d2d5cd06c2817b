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
}
