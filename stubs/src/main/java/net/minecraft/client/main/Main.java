/*
 * Stand-in for the game's main (a game engine is not rebuilt). After the loader stand-in has
 * applied the mixins, it calls the mods' entrypoints, then reads host actions one a line (from
 * the file named as the first argument, or standard input) and prints what came of each.
 */
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

public final class Main {
    /** one host action: its words after the action's name */
    public interface Action {
        void run(String[] args) throws Exception;
    }

    /** a config the `config` action can show and set; answers false for a mod id it does not hold */
    public interface ConfigHandler {
        boolean handle(String mod, String[] args) throws Exception;
    }

    public static final Map<String, Action> ACTIONS = new LinkedHashMap<>();
    public static final List<ConfigHandler> CONFIGS = new ArrayList<>();
    /** where actions print */
    public static PrintStream out = System.out;
    private static boolean started;

    static {
        HudActions.register();
        ScreenActions.register();
        MediaHudActions.register();
        ACTIONS.put("tick", a -> {
            int n = a.length > 0 ? Integer.parseInt(a[0]) : 1;
            for (int i = 0; i < n; i++) {
                Minecraft.m_20213497().tick();
            }
            out.println("ticked " + n);
        });
        ACTIONS.put("config", a -> {
            for (ConfigHandler handler : CONFIGS) {
                if (handler.handle(a[0], Arrays.copyOfRange(a, 1, a.length))) {
                    return;
                }
            }
            out.println("no config " + a[0]);
        });
        ConfigActions.register();
        ChatActions.register();
        MediaActions.register();
        SkinActions.register();
        CrosshairActions.register();
        LyricsActions.register();
    }

    private Main() {
    }

    /** Calls the entrypoints once: OSL's client-init first, then Fabric's client. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Minecraft.m_20213497();
        for (net.ornithemc.osl.entrypoints.api.client.ClientModInitializer init : FabricLoader.getInstance()
                .getEntrypoints("client-init", net.ornithemc.osl.entrypoints.api.client.ClientModInitializer.class)) {
            out.println("entrypoint client-init " + init.getClass().getName());
            init.initClient();
        }
        for (ClientModInitializer init : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            out.println("entrypoint client " + init.getClass().getName());
            init.onInitializeClient();
        }
    }

    /** Does one action and returns what it printed. */
    public static synchronized String act(String line) {
        PrintStream previous = out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        out = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        try {
            run(line);
        } finally {
            out = previous;
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** Does one action; false for quit. */
    private static boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return true;
        }
        if (words[0].equals("quit")) {
            return false;
        }
        Action action = ACTIONS.get(words[0]);
        if (action == null) {
            out.println("unknown action " + words[0] + "; known: " + ACTIONS.keySet() + " quit");
            return true;
        }
        try {
            action.run(Arrays.copyOfRange(words, 1, words.length));
        } catch (Exception e) {
            out.println(words[0] + " failed: " + e);
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        start();
        try (BufferedReader in = new BufferedReader(args.length > 0
                ? new FileReader(args[0], StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                out.println("> " + line);
                if (!run(line)) {
                    break;
                }
            }
        }
        out.println("bye");
    }
}
