/*
 * Stand-in host actions for the media and lyrics HUDs (a game engine is not rebuilt):
 *   hudclick X Y [left|right]   a mouse click on the in-game HUD at (X, Y) on the scaled screen
 *   hudhover X Y                the pointer moves to (X, Y)
 *   hudkey <hud> <option>       the keybind held in a placed HUD's option is pressed
 *   gui open|close              a game screen (such as chat) opens or closes
 *   wait <ms>                   time passes
 *   hudtexts                    the texts the HUDs drew on their canvases since the last hudtexts, with colours
 */
package net.minecraft.client.main;

import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.Screen;
import org.melmevik.compose.render.RenderContextDrawKt;
import org.melmevik.oneconfig.api.hud.v1.Hud;
import org.melmevik.oneconfig.api.hud.v1.HudManager;
import org.melmevik.oneconfig.api.hud.v1.HudMouseButton;
import org.melmevik.oneconfig.api.hud.v1.HudRegionsKt;
import org.melmevik.oneconfig.api.ui.v1.keybind.OneConfigKeybind;

final class MediaHudActions {
    private MediaHudActions() {
    }

    static void register() {
        Main.ACTIONS.put("hudclick", a -> {
            HudMouseButton button = a.length > 2 && a[2].equals("right") ? HudMouseButton.Right : HudMouseButton.Left;
            // the game draws frames all the time: the HUDs update and say whether they show just before
            HudManager.INSTANCE.tick(System.nanoTime());
            HudRegionsKt.hover(HudManager.INSTANCE, Float.parseFloat(a[0]), Float.parseFloat(a[1]));
            String hit = HudRegionsKt.click(HudManager.INSTANCE, Float.parseFloat(a[0]), Float.parseFloat(a[1]), button);
            Main.out.println("click " + a[0] + "," + a[1] + " " + button + ": " + (hit == null ? "nothing" : hit));
        });
        Main.ACTIONS.put("hudhover", a -> {
            String hit = HudRegionsKt.hover(HudManager.INSTANCE, Float.parseFloat(a[0]), Float.parseFloat(a[1]));
            Main.out.println("hover " + a[0] + "," + a[1] + ": " + (hit == null ? "nothing" : hit));
        });
        Main.ACTIONS.put("hudkey", a -> {
            Hud hud = null;
            for (Hud h : HudManager.INSTANCE.placed()) {
                if (h.getId().equalsIgnoreCase(a[0])) {
                    hud = h;
                }
            }
            if (hud == null) {
                throw new IllegalArgumentException("no placed HUD " + a[0]);
            }
            String getter = "get" + a[1].substring(0, 1).toUpperCase(Locale.ROOT) + a[1].substring(1);
            ((OneConfigKeybind) hud.getClass().getMethod(getter).invoke(hud)).press();
            Main.out.println("pressed " + a[0] + " " + a[1]);
        });
        Main.ACTIONS.put("gui", a -> {
            Minecraft.m_20213497().setScreen(a[0].equals("open") ? new Screen() : null);
            Main.out.println("screen " + (Minecraft.m_20213497().screen == null ? "closed" : "open"));
        });
        Main.ACTIONS.put("hudtexts", a -> {
            Main.out.println("canvas texts " + new java.util.LinkedHashSet<>(RenderContextDrawKt.takeDrawnCanvasTexts()));
        });
        Main.ACTIONS.put("wait", a -> {
            Thread.sleep(Long.parseLong(a[0]));
            Main.out.println("waited " + a[0] + " ms");
        });
    }
}
