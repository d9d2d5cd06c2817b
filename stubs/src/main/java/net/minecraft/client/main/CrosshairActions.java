/*
 * Stand-in for the game's world and screen (a game engine is not rebuilt): the crosshair's host
 * actions. `look <nothing|teammate|enemy|hostile|passive>` points the crosshair at a target,
 * `self <health N|bow TICKS|bow none|view 0..2|spectator true|false>` sets the local player's state,
 * `frame` draws one in-game frame and prints the crosshair draw calls, `texture <id> <out.png>`
 * writes an uploaded texture, `share <profile>` and `import <profile> <code>` export and import share codes.
 */
package net.minecraft.client.main;

import java.io.File;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.mob.ZombieEntity;
import net.minecraft.entity.passive.PigEntity;
import net.minecraft.scoreboard.Team;
import net.minecraft.unmapped.C_22168528;
import net.minecraft.unmapped.C_23527099;
import net.minecraft.unmapped.C_29058632;
import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_42232651;
import net.minecraft.unmapped.C_65241354;
import net.minecraft.unmapped.C_66554568;
import net.minecraft.unmapped.C_76154632;
import net.minecraft.unmapped.C_88708284;
import net.minecraft.util.HitResult;
import org.lwjgl.opengl.GL11;
import org.melmevik.crosshair.config.CrosshairProfile;
import org.melmevik.crosshair.config.ModConfig;
import org.melmevik.crosshair.render.TargetClassifier;

/**
 * Registers crosshair actions that set the local player, its state and the hit target directly on
 * the client, then print what the mod's classifier, profiles or a drawn frame produce.
 */
public final class CrosshairActions {
    private static final Team BLUE = new Team("blue");
    private static final Team RED = new Team("red");

    private CrosshairActions() {
    }

    static void register() {
        Main.ACTIONS.put("look", a -> look(a[0]));
        Main.ACTIONS.put("frame", a -> frame());
        Main.ACTIONS.put("self", a -> self(a[0], a[1]));
        Main.ACTIONS.put("texture", a -> texture(a[0], a[1]));
        Main.ACTIONS.put("share", a -> Main.out.println(profile(a[0]).export()));
        // Because import is a Java keyword, CrosshairProfile's import method is called by
        // reflection, and its return value is printed.
        Main.ACTIONS.put("import", a -> Main.out.println("import into " + a[0] + ": "
                + CrosshairProfile.class.getMethod("import", String.class).invoke(profile(a[0]), a[1])));
    }

    /** the local player on team blue, made on first use */
    private static C_23527099 player() {
        Minecraft mc = Minecraft.m_20213497();
        if (mc.f_28396371 == null) {
            mc.f_28396371 = new C_23527099(new GameProfile(UUID.randomUUID(), "Player"));
            mc.f_28396371.team = BLUE;
        }
        return mc.f_28396371;
    }

    private static void look(String what) {
        player();
        C_42232651 target = switch (what) {
            case "nothing" -> null;
            case "teammate" -> teamed("Teammate", BLUE);
            case "enemy" -> teamed("Enemy", RED);
            case "hostile" -> new ZombieEntity();
            case "passive" -> new PigEntity();
            default -> throw new IllegalArgumentException("look at nothing, teammate, enemy, hostile or passive");
        };
        Minecraft.m_20213497().f_81460813 = target == null ? null : new HitResult(target);
        Main.out.println("looking at " + what + ": " + TargetClassifier.INSTANCE.current());
    }

    private static void self(String what, String value) {
        C_23527099 player = player();
        switch (what) {
            case "health" -> player.health = Float.parseFloat(value);
            case "bow" -> {
                // Drawing a bow is modelled as an item in use for that many ticks; none clears
                // both.
                player.itemInUse = value.equals("none") ? null : new C_88708284(new C_76154632(), 0);
                player.itemInUseTicks = value.equals("none") ? 0 : Integer.parseInt(value);
            }
            case "view" -> Minecraft.m_20213497().f_58088711.f_33865429 = Integer.parseInt(value);
            case "spectator" -> player.spectator = Boolean.parseBoolean(value);
            default -> throw new IllegalArgumentException("self health, bow, view or spectator");
        }
        Main.out.println("self " + what + " " + value);
    }

    private static C_23527099 teamed(String name, Team team) {
        C_23527099 other = new C_23527099(new GameProfile(UUID.randomUUID(), name));
        other.team = team;
        return other;
    }

    /** draws one in-game frame; prints each textured rectangle, matrix change and texture upload or delete, then the GL state the HUD is left with */
    private static void frame() {
        player();
        GL11.CALLS.clear();
        C_29058632.DRAWN.clear();
        Minecraft mc = Minecraft.m_20213497();
        mc.gui.render(0);
        java.util.Iterator<C_29058632.Blit> blits = C_29058632.DRAWN.iterator();
        for (GL11.Call call : GL11.CALLS) {
            // Recorded blits are paired with glDrawArrays calls in order; a draw call left over
            // after the blits run out prints nothing.
            if (call.name().equals("glDrawArrays") && blits.hasNext()) {
                Main.out.println(blits.next());
            } else if (call.name().startsWith("mark:upload") || call.name().equals("glDeleteTextures")) {
                Main.out.println(call.name().startsWith("mark:") ? call.name().substring(5) : call);
            } else if (call.name().startsWith("glPushMatrix") || call.name().startsWith("glPopMatrix")
                    || call.name().startsWith("glTranslatef") || call.name().startsWith("glScalef")) {
                Main.out.println(call);
            }
        }
        int[] f = C_37925375.blendFunc;
        float[] c = C_37925375.color;
        Main.out.println("after: blend " + f[0] + "," + f[1] + "," + f[2] + "," + f[3] + " color " + c[0] + "," + c[1] + ","
                + c[2] + "," + c[3] + " bound " + mc.m_65924382().bound);
    }

    private static void texture(String id, String png) throws Exception {
        C_65241354 texture = Minecraft.m_20213497().m_65924382().m_17123242(new C_22168528(id));
        if (!(texture instanceof C_66554568 dynamic)) {
            Main.out.println("no uploaded texture " + id);
            return;
        }
        ImageIO.write(dynamic.image, "png", new File(png));
        Main.out.println("wrote " + id + " (" + dynamic.image.getWidth() + "x" + dynamic.image.getHeight()
                + (dynamic.deleted ? ", deleted" : "") + ") to " + png);
    }

    private static CrosshairProfile profile(String name) {
        return switch (name) {
            case "normal" -> ModConfig.INSTANCE.getNormal();
            case "friendly" -> ModConfig.INSTANCE.getFriendly();
            case "enemy" -> ModConfig.INSTANCE.getEnemy();
            default -> throw new IllegalArgumentException("profiles: normal, friendly, enemy");
        };
    }
}
