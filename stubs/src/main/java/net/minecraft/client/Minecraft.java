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

    /** the font */
    public final net.minecraft.client.gui.Font f_21497584 = new net.minecraft.client.gui.Font();
    private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window();
    private net.minecraft.unmapped.C_51094326 chat;

    public com.mojang.blaze3d.platform.Window getWindow() {
        return window;
    }

    /** the chat HUD (in the game it belongs to the in-game GUI) */
    public synchronized net.minecraft.unmapped.C_51094326 chat() {
        if (chat == null) {
            chat = new net.minecraft.unmapped.C_51094326();
        }
        return chat;
    }
}
