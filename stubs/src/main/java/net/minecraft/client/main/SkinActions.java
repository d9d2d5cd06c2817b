/*
 * Host actions of the game stand-in for drawing players and skulls and for the skin layers
 * settings. Each draw goes through the game stand-in's own renderer methods and then prints, per
 * model part, what the recorded GL calls show: the vanilla box, a replacing mesh (its quad count and
 * the scale applied before it), or nothing; and the display lists freed meanwhile.
 *   player <skin.png> <wide|slim> <distance> [helmet <meta>]   a player that far from the camera
 *   arms <skin.png> <wide|slim> [distance]                     its first-person right and left arm
 *   skull <skin.png|steve|none> [skullType]                    a placed skull block
 *   skullitem <skin.png|steve|none> [meta]                     a skull drawn as an item
 *   config skinlayers [<key> <value>]                          show, or set and save, an option
 */
package net.minecraft.client.main;

import java.awt.image.BufferedImage;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ModelBase;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.unmapped.C_23527099;
import net.minecraft.unmapped.C_28786548;
import net.minecraft.unmapped.C_29751036;
import net.minecraft.unmapped.C_34859172;
import net.minecraft.unmapped.C_42232651;
import net.minecraft.unmapped.C_76184537;
import net.minecraft.unmapped.C_88708284;
import net.minecraft.unmapped.C_94760802;
import net.minecraft.unmapped.C_97448347;
import net.ornithemc.osl.config.api.ConfigManager;
import net.ornithemc.osl.config.api.config.Config;
import org.lwjgl.opengl.GL11;

public final class SkinActions {
    /** the render manager's two player renderers */
    private static final C_34859172 WIDE = new C_34859172(false);
    private static final C_34859172 SLIM = new C_34859172(true);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private SkinActions() {
    }

    static void register() {
        Main.ACTIONS.put("player", a -> {
            C_23527099 player = player(a[0], a[1], Double.parseDouble(a[2]));
            if (a.length > 4 && a[3].equals("helmet")) {
                player.armor[3] = new C_88708284(C_97448347.f_53685217, Integer.parseInt(a[4]));
            }
            draw(() -> renderer(a[1]).doRender(player, player.x, player.y, player.z));
        });
        Main.ACTIONS.put("arms", a -> {
            C_23527099 player = player(a[0], a[1], a.length > 2 ? Double.parseDouble(a[2]) : 0);
            draw(() -> {
                renderer(a[1]).m_22498300(player);
                renderer(a[1]).m_19833560(player);
            });
        });
        Main.ACTIONS.put("skull", a -> {
            GameProfile profile = profile(a[0], false);
            int type = a.length > 1 ? Integer.parseInt(a[1]) : 3;
            draw(() -> C_29751036.instance.m_95502655(0, 0, 0, C_28786548.UP, 0, type, profile, -1));
        });
        Main.ACTIONS.put("skullitem", a -> {
            C_88708284 stack = new C_88708284(C_97448347.f_53685217, a.length > 1 ? Integer.parseInt(a[1]) : 3);
            stack.skullOwner = profile(a[0], false);
            draw(() -> C_76184537.instance.m_15650289(stack));
        });
        Main.CONFIGS.add(SkinActions::config);
    }

    private static C_34859172 renderer(String model) {
        return switch (model) {
            case "wide" -> WIDE;
            case "slim" -> SLIM;
            default -> throw new IllegalArgumentException("model is wide or slim, not " + model);
        };
    }

    /** a player with the skin, that far from the camera along x, in a joined world */
    private static C_23527099 player(String skin, String model, double distance) throws Exception {
        renderer(model);
        Minecraft client = Minecraft.m_20213497();
        if (client.f_26407825 == null) {
            client.f_26407825 = new ClientWorld();
        }
        if (client.cameraEntity == null) {
            client.cameraEntity = new C_42232651();
        }
        C_23527099 player = new C_23527099(profile(skin, model.equals("slim")));
        player.x = client.cameraEntity.x + distance;
        player.y = client.cameraEntity.y;
        player.z = client.cameraEntity.z;
        return player;
    }

    /**
     * A profile for the skin file, which is put into the game's skin cache under its content hash
     * (as the game stores downloaded skins) and given to the skin manager as the profile's SKIN
     * texture; "steve" is a profile with no textures, "none" no profile.
     */
    private static GameProfile profile(String skin, boolean slim) throws Exception {
        if (skin.equals("none")) {
            return null;
        }
        if (skin.equals("steve")) {
            return new GameProfile(UUID.nameUUIDFromBytes(skin.getBytes(StandardCharsets.UTF_8)), skin);
        }
        byte[] bytes = Files.readAllBytes(Path.of(skin));
        String hash = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(bytes)));
        Path cached = FabricLoader.getInstance().getGameDir().resolve("assets/skins").resolve(hash + ".png");
        Files.createDirectories(cached.getParent());
        Files.write(cached, bytes);
        BufferedImage image = ImageIO.read(cached.toFile());
        Main.out.println("skin " + skin + " " + (image == null ? "unreadable" : image.getWidth() + "x" + image.getHeight()) + " as skins/" + hash.substring(0, 8));
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes((hash + slim).getBytes(StandardCharsets.UTF_8)), Path.of(skin).getFileName().toString());
        Minecraft.m_20213497().m_00917909().profiles.put(profile.getId(),
                Map.of(MinecraftProfileTexture.Type.SKIN, new MinecraftProfileTexture(cached.toUri().toString())));
        return profile;
    }

    /** runs the draw and prints, per part drawn, what the GL record shows */
    private static void draw(Runnable draw) {
        GL11.CALLS.clear();
        ModelBase.DRAWN.clear();
        draw.run();
        List<List<GL11.Call>> segments = new ArrayList<>();
        for (GL11.Call call : GL11.CALLS) {
            if (call.name().startsWith("mark:")) {
                segments.add(new ArrayList<>());
            } else if (!segments.isEmpty()) {
                segments.get(segments.size() - 1).add(call);
            }
        }
        for (int i = 0; i < segments.size(); i++) {
            Main.out.println("  " + describe(ModelBase.DRAWN.get(i), segments.get(i)));
        }
        List<Integer> freed = GL11.CALLS.stream().filter(c -> c.name().equals("glDeleteLists")).map(c -> (int) c.args()[0]).toList();
        if (!freed.isEmpty()) {
            Main.out.println("freed display lists " + freed);
        }
    }

    private static String describe(C_94760802 part, List<GL11.Call> calls) {
        int quads = 0;
        Integer list = null;
        String scale = null;
        for (GL11.Call call : calls) {
            switch (call.name()) {
                case "glDrawArrays" -> quads += (int) call.args()[2] / 4;
                case "glCallList" -> list = list == null ? (int) call.args()[0] : list;
                case "glScalef" -> scale = scale != null ? scale : fmt(call.args()[0]) + " " + fmt(call.args()[1]) + " " + fmt(call.args()[2]);
                default -> {
                }
            }
        }
        if (list == null) {
            return part.name + ": not drawn";
        }
        if (list == part.displayList) {
            return part.name + ": vanilla, " + quads + " quads";
        }
        return part.name + ": replaced, mesh " + quads + " quads, scale " + scale + ", list " + list;
    }

    private static String fmt(double value) {
        return String.format("%.3f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * The skin layers config (the one saved as skinlayers.json): lists its file's options, or sets
     * one in the file and loads the file back through the config's serializer (so the option's
     * own check applies), then saves; a value the load refuses leaves the file as it was.
     */
    private static boolean config(String mod, String[] args) throws Exception {
        if (!mod.equals("skinlayers")) {
            return false;
        }
        Config config = ConfigManager.getConfigs().stream().filter(c -> c.getSaveName().equals("skinlayers.json")).findFirst().orElse(null);
        if (config == null) {
            Main.out.println("skinlayers config not registered");
            return true;
        }
        Path file = ConfigManager.file(config);
        ConfigManager.save(config);
        if (args.length >= 2) {
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            if (!json.has(args[0])) {
                Main.out.println("no option " + args[0]);
                return true;
            }
            String before = Files.readString(file);
            json.add(args[0], JsonParser.parseString(args[1]));
            Files.writeString(file, GSON.toJson(json));
            try {
                ConfigManager.load(config);
            } catch (RuntimeException e) {
                // a value the option's control can't take: the file and the options as they were
                Files.writeString(file, before);
                ConfigManager.load(config);
                Main.out.println(args[0] + " refused " + args[1]);
                return true;
            }
            ConfigManager.save(config);
            String now = JsonParser.parseString(Files.readString(file)).getAsJsonObject().get(args[0]).toString();
            Main.out.println(args[0] + " = " + now + (now.equals(args[1]) || JsonParser.parseString(args[1]).equals(JsonParser.parseString(now)) ? " (saved)" : " (rejected " + args[1] + ")"));
            return true;
        }
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        Main.out.println(config.getName() + " (" + file.getFileName() + ")");
        json.entrySet().forEach(e -> Main.out.println("  " + e.getKey() + " = " + e.getValue()));
        return true;
    }
}
