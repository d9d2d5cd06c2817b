/*
 * Stand-in host actions for the HUD mod (a game engine is not rebuilt): place HUDs, set their
 * options, edit mode, the world time, the entities in view, turning the player, and a HUD frame.
 */
package net.minecraft.client.main;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.world.ClientWorld;
import org.melmevik.compose.render.PolyColor;
import org.melmevik.evergreenhud.client.hud.mouse.MouseTurnTracker;
import org.melmevik.oneconfig.api.config.v1.ConfigJson;
import org.melmevik.oneconfig.api.hud.v1.Hud;
import org.melmevik.oneconfig.api.hud.v1.HudManager;

/**
 * Registers HUD actions in Main.ACTIONS and a hud: handler in Main.CONFIGS; options are read and
 * written by reflection through public getX and setX methods, and a world is created when needed.
 */
public final class HudActions {
    private HudActions() {
    }

    static void register() {
        // place <hud> <x> <y>: a copy of a registered HUD kind at a position on the scaled screen
        Main.ACTIONS.put("place", a -> {
            Hud kind = kind(a[0]);
            Hud hud = HudManager.INSTANCE.place(kind, Float.parseFloat(a[1]), Float.parseFloat(a[2]));
            Main.out.println("placed " + hud.getName() + " at " + a[1] + "," + a[2] + " (config hud:" + hud.getId() + ")");
        });
        // editing on|off: the HUD editor
        Main.ACTIONS.put("editing", a -> {
            HudManager.INSTANCE.setEditing(a[0].equals("on"));
            Main.out.println("editing " + (HudManager.INSTANCE.isEditing() ? "on" : "off"));
        });
        // time <ticks> | time noworld
        Main.ACTIONS.put("time", a -> {
            Minecraft mc = Minecraft.m_20213497();
            if (a[0].equals("noworld")) {
                mc.f_26407825 = null;
                Main.out.println("no world");
                return;
            }
            world(mc).timeOfDay = Long.parseLong(a[0]);
            Main.out.println("world time " + mc.f_26407825.m_08839739());
        });
        // entities <rendered> <total>: how many entities the world holds and how many are in view
        Main.ACTIONS.put("entities", a -> {
            Minecraft mc = Minecraft.m_20213497();
            world(mc);
            mc.levelRenderer.visibleEntities = Integer.parseInt(a[0]);
            mc.levelRenderer.loadedEntities = Integer.parseInt(a[1]);
            Main.out.println("entities in view " + a[0] + " of " + a[1]);
        });
        // turn <dyaw> <dpitch>: the player turns by a mouse movement
        Main.ACTIONS.put("turn", a -> {
            Minecraft.m_20213497().player.turn(Double.parseDouble(a[0]), Double.parseDouble(a[1]));
            Main.out.println("turn tracker yaw " + MouseTurnTracker.getYaw() + " pitch " + MouseTurnTracker.getPitch());
        });
        // hud <out.png>: draws one frame (the world's entities, then the in-game HUD) into a PNG
        Main.ACTIONS.put("hud", a -> {
            Minecraft mc = Minecraft.m_20213497();
            mc.renderFrame(0f);
            mc.gui.writeFrame(Path.of(a[0]));
            StringBuilder shown = new StringBuilder();
            for (Hud hud : HudManager.INSTANCE.placed()) {
                shown.append(' ').append(hud.getId()).append(hud.isVisible().getValue() ? "" : "(hidden)");
            }
            Main.out.println("frame " + a[0] + ": HUDs" + (shown.length() == 0 ? " none" : shown) + "; text " + mc.gui.drawnTexts());
        });
        // config hud:<id> [<option> <value>]: a placed HUD's options (the last copy placed, else the preview)
        Main.CONFIGS.add((mod, args) -> {
            if (!mod.startsWith("hud:")) {
                return false;
            }
            Hud hud = kind(mod.substring(4));
            List<Hud> placed = HudManager.INSTANCE.placed();
            // Keeps the last placed copy with a matching id; when no copy is placed, the
            // registered kind itself is used.
            for (Hud h : placed) {
                if (h.getId().equals(hud.getId())) {
                    hud = h;
                }
            }
            if (args.length >= 2) {
                set(hud, args[0], String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)));
                hud.optionChanged(args[0]);
                Main.out.println(mod + " " + args[0] + " = " + get(hud, args[0]));
                return true;
            }
            for (Class<?> c = hud.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // Walks every class up to Object, listing only instance fields that have a
                    // one-argument setter of the matching name.
                    if (!Modifier.isStatic(f.getModifiers()) && setter(hud, f.getName()) != null) {
                        Main.out.println(mod + " " + f.getName() + " = " + get(hud, f.getName()));
                    }
                }
            }
            return true;
        });
    }

    private static Hud kind(String name) {
        Hud kind = HudManager.INSTANCE.kind(name);
        if (kind == null) {
            throw new IllegalArgumentException("no HUD " + name);
        }
        return kind;
    }

    private static ClientWorld world(Minecraft mc) {
        if (mc.f_26407825 == null) {
            mc.f_26407825 = new ClientWorld();
        }
        return mc.f_26407825;
    }

    private static String cap(String option) {
        return Character.toUpperCase(option.charAt(0)) + option.substring(1);
    }

    private static Method setter(Object hud, String option) {
        for (Method m : hud.getClass().getMethods()) {
            if (m.getName().equals("set" + cap(option)) && m.getParameterCount() == 1) {
                return m;
            }
        }
        return null;
    }

    private static Object get(Object hud, String option) throws Exception {
        Object value = hud.getClass().getMethod("get" + cap(option)).invoke(hud);
        return value instanceof Object[] list ? java.util.Arrays.toString(list) : value;
    }

    private static void set(Object hud, String option, String value) throws Exception {
        Method setter = setter(hud, option);
        if (setter == null) {
            throw new IllegalArgumentException("no option " + option);
        }
        Class<?> type = setter.getParameterTypes()[0];
        Object parsed;
        if (type == boolean.class) {
            parsed = Boolean.parseBoolean(value);
        } else if (type == int.class) {
            parsed = Integer.parseInt(value);
        } else if (type == float.class) {
            parsed = Float.parseFloat(value);
        } else if (type == PolyColor.class) {
            // Parsed as a long and then cast, so eight hex digits such as FF000080 become a
            // negative int instead of overflowing Integer.parseInt.
            parsed = new PolyColor((int) Long.parseLong(value.replace("#", ""), 16));
        } else if (type == String[].class) {
            parsed = ConfigJson.INSTANCE.parse(type, value);
        } else if (type.isEnum()) {
            parsed = type.getMethod("valueOf", String.class).invoke(null, value);
        } else {
            parsed = value;
        }
        setter.invoke(hud, parsed);
    }
}
