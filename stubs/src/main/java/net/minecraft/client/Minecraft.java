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

    // skin layers: the world, the camera entity, textures, resources and skins
    /** the client world, null while none is joined */
    public net.minecraft.client.world.ClientWorld f_26407825;
    /** the entity the camera looks from, null without one */
    public net.minecraft.unmapped.C_42232651 cameraEntity;
    private final net.minecraft.client.resource.ResourceManager resourceManager = new net.minecraft.client.resource.ResourceManager();
    private final net.minecraft.client.texture.TextureManager textureManager = new net.minecraft.client.texture.TextureManager(resourceManager);
    private final net.minecraft.client.resource.SkinManager skinManager = new net.minecraft.client.resource.SkinManager(textureManager);

    /** the camera entity */
    public net.minecraft.unmapped.C_42232651 m_67314413() {
        return cameraEntity;
    }

    /** the skin manager */
    public net.minecraft.client.resource.SkinManager m_00917909() {
        return skinManager;
    }

    /** the texture manager */
    public net.minecraft.client.texture.TextureManager m_65924382() {
        return textureManager;
    }

    /** the resource manager */
    public net.minecraft.client.resource.ResourceManager m_11332062() {
        return resourceManager;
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

    // crosshair: the player, what it looks at, options, the window and the in-game HUD
    /** the local player, null while none is in a world */
    public net.minecraft.unmapped.C_23527099 f_28396371;
    /** what the crosshair points at, or null */
    public net.minecraft.util.HitResult f_81460813;
    public final net.minecraft.client.options.GameOptions f_58088711 = new net.minecraft.client.options.GameOptions();
    /** the window's width and height in pixels */
    public int f_31800787 = 854;
    public int f_74192110 = 480;
    /** the in-game HUD */
    public final net.minecraft.client.gui.Gui gui = new net.minecraft.client.gui.Gui();

    // HUD mod: the local player, the world renderer, and one frame
    public net.minecraft.client.player.LocalPlayer player = new net.minecraft.client.player.LocalPlayer();
    public final net.minecraft.client.renderer.LevelRenderer levelRenderer = new net.minecraft.client.renderer.LevelRenderer();

    /** Draws one frame: the world's entities (with a world), then the in-game HUD. */
    public void renderFrame(float partialTicks) {
        if (f_26407825 != null) {
            levelRenderer.renderEntities(partialTicks);
        }
        gui.render(partialTicks);
    }
}
