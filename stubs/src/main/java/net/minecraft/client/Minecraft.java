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

    /** the world, or null with none loaded */
    public net.minecraft.client.multiplayer.ClientLevel f_26407825;
    public net.minecraft.client.player.LocalPlayer player = new net.minecraft.client.player.LocalPlayer();
    public final net.minecraft.client.gui.Gui gui = new net.minecraft.client.gui.Gui();
    public final net.minecraft.client.renderer.LevelRenderer levelRenderer = new net.minecraft.client.renderer.LevelRenderer();

    /** Draws one frame: the world's entities (with a world), then the in-game HUD. */
    public void renderFrame(float partialTicks) {
        if (f_26407825 != null) {
            levelRenderer.renderEntities(partialTicks);
        }
        gui.render(partialTicks);
    }
}
