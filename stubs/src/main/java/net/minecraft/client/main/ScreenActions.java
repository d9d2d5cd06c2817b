/*
 * Stand-in for the game's screen input and display (a game engine is not rebuilt): host actions
 * that open screens, send the mouse and keys to the open screen, render it to PNG and use the
 * clipboard. Coordinates are the screen's pixels.
 */
package net.minecraft.client.main;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.Screen;
import org.melmevik.oneconfig.internal.ui.compose.ComposeScreen;
import org.melmevik.oneconfig.internal.ui.compose.impls.OneConfigUIScreen;

final class ScreenActions {
    /** screens the `screen` action opens by name, with no arguments */
    private static final Map<String, String> NAMED = Map.of(
            "shortcuts", "org.melmevik.chatting.config.shortcut.ChatShortcutManagerScreen");

    /** key name -> {LWJGL 2 key code, AWT key code, typed character (0: none)} */
    private static final Map<String, int[]> KEYS = new HashMap<>();

    private ScreenActions() {
    }

    static void register() {
        String letters = "qwertyuiop    asdfghjkl     zxcvbnm";
        for (int i = 0; i < letters.length(); i++) {
            char c = letters.charAt(i);
            if (c != ' ') {
                KEYS.put(String.valueOf(c), new int[] {16 + i, Character.toUpperCase(c), c});
            }
        }
        for (int d = 0; d <= 9; d++) {
            KEYS.put(String.valueOf(d), new int[] {d == 0 ? 11 : d + 1, '0' + d, '0' + d});
        }
        key("escape", 1, KeyEvent.VK_ESCAPE, 27);
        key("backspace", 14, KeyEvent.VK_BACK_SPACE, 8);
        key("tab", 15, KeyEvent.VK_TAB, 9);
        key("enter", 28, KeyEvent.VK_ENTER, 13);
        key("space", 57, KeyEvent.VK_SPACE, ' ');
        key("home", 199, KeyEvent.VK_HOME, 0);
        key("up", 200, KeyEvent.VK_UP, 0);
        key("left", 203, KeyEvent.VK_LEFT, 0);
        key("right", 205, KeyEvent.VK_RIGHT, 0);
        key("end", 207, KeyEvent.VK_END, 0);
        key("down", 208, KeyEvent.VK_DOWN, 0);
        key("delete", 211, KeyEvent.VK_DELETE, 127);

        act("screen", a -> {
            if (a.length > 0) {
                Minecraft.m_20213497().setScreen(open(a));
            }
        });
        act("move", a -> pointer("move", a, 0, 0));
        act("press", a -> pointer("press", a, button(a, 2), 0));
        act("release", a -> pointer("release", a, button(a, 2), 0));
        act("click", a -> {
            pointer("move", a, 0, 0);
            pointer("press", a, button(a, 2), 0);
            pointer("release", a, button(a, 2), 0);
        });
        act("drag", a -> {
            int button = button(a, 4);
            String[] from = {a[0], a[1]};
            pointer("move", from, 0, 0);
            pointer("press", a, button, 0);
            float x1 = Float.parseFloat(a[0]), y1 = Float.parseFloat(a[1]);
            float x2 = Float.parseFloat(a[2]), y2 = Float.parseFloat(a[3]);
            for (int i = 1; i <= 8; i++) {
                String[] at = {String.valueOf(x1 + (x2 - x1) * i / 8), String.valueOf(y1 + (y2 - y1) * i / 8)};
                pointer("move", concat(at, a), button, 0);
            }
            pointer("release", concat(new String[] {a[2], a[3]}, a), button, 0);
        });
        act("scroll", a -> pointer("scroll", a, 0, Float.parseFloat(a[2])));
        act("key", a -> {
            int[] key = KEYS.get(a[0].toLowerCase());
            if (key == null) {
                throw new IllegalArgumentException("unknown key " + a[0] + "; known: " + KEYS.keySet());
            }
            boolean shift = has(a, "shift");
            boolean ctrl = has(a, "ctrl");
            char typed = (char) (shift && Character.isLetter(key[2]) ? Character.toUpperCase(key[2]) : key[2]);
            send(key[0], key[1], typed, shift, ctrl);
        });
        act("type", a -> {
            String text = String.join(" ", a);
            for (char c : text.toCharArray()) {
                int[] key = KEYS.get(String.valueOf(c).toLowerCase());
                send(key == null ? 0 : key[0], KeyEvent.getExtendedKeyCodeForChar(c), c, Character.isUpperCase(c), false);
            }
        });
        act("shot", a -> {
            if (!(current() instanceof ComposeScreen screen)) {
                throw new IllegalStateException("no Compose screen open");
            }
            screen.shot(new File(a[0]));
            Main.out.println("wrote " + a[0]);
        });
        act("find", a -> {
            if (!(current() instanceof ComposeScreen screen)) {
                throw new IllegalStateException("no Compose screen open");
            }
            List<String> found = screen.find(String.join(" ", a));
            Main.out.println(found.isEmpty() ? "found nothing" : "found " + String.join(" | ", found));
        });
        // The clipboard this action sets and prints is the in-memory string held by the Screen
        // stub, so it never reaches the system clipboard the way the game's own screen clipboard
        // does.
        act("clipboard", a -> {
            if (a.length > 0) {
                Screen.setClipboard(String.join(" ", a));
            }
            Main.out.println("clipboard: " + Screen.getClipboard());
        });
    }

    private static void key(String name, int lwjgl, int awt, int typed) {
        KEYS.put(name, new int[] {lwjgl, awt, typed});
    }

    /** Registers an action that, once done, closes replaced screens and tells which screen is open. */
    private static void act(String name, Main.Action action) {
        Main.ACTIONS.put(name, a -> {
            try {
                action.run(a);
            } finally {
                ComposeScreen.disposeRetired();
            }
            if (!name.equals("shot") && !name.equals("find") && !name.equals("clipboard")) {
                Main.out.println(name + " done; screen: " + describe(current()));
            }
        });
    }

    private static Screen open(String[] a) throws Exception {
        if (a[0].equals("none")) {
            return null;
        }
        if (a[0].equals("config")) {
            return new OneConfigUIScreen(a[1], a.length > 2 ? String.join(" ", Arrays.copyOfRange(a, 2, a.length)) : null);
        }
        String type = NAMED.get(a[0]);
        if (type == null) {
            throw new IllegalArgumentException("unknown screen " + a[0] + "; known: config " + NAMED.keySet() + " none");
        }
        return (Screen) Class.forName(type).getConstructor().newInstance();
    }

    private static Screen current() {
        return Minecraft.m_20213497().screen;
    }

    static String describe(Screen screen) {
        if (screen == null) {
            return "none";
        }
        if (screen instanceof OneConfigUIScreen config) {
            return "config " + config.getConfigId() + (config.getPage() == null ? "" : " " + config.getPage());
        }
        return screen.getClass().getSimpleName();
    }

    private static void pointer(String kind, String[] a, int button, float scroll) {
        if (!(current() instanceof ComposeScreen screen)) {
            throw new IllegalStateException("no Compose screen open");
        }
        screen.pointer(kind, Float.parseFloat(a[0]), Float.parseFloat(a[1]), button, has(a, "shift"), scroll);
    }

    /** the mouse button named at a[at] (left if none): 1 left, 2 right */
    private static int button(String[] a, int at) {
        return a.length > at && a[at].equals("right") ? 2 : 1;
    }

    private static boolean has(String[] a, String word) {
        return Arrays.asList(a).contains(word);
    }

    private static String[] concat(String[] head, String[] all) {
        String[] out = Arrays.copyOf(head, head.length + all.length);
        System.arraycopy(all, 0, out, head.length, all.length);
        return out;
    }

    /** A key goes to the Compose content, then to the screen's key typed (as the game calls it). */
    private static void send(int lwjgl, int awt, char typed, boolean shift, boolean ctrl) {
        Screen screen = current();
        if (screen == null) {
            throw new IllegalStateException("no screen open");
        }
        if (screen instanceof ComposeScreen compose) {
            boolean printable = typed >= ' ' && typed != 127;
            compose.key(awt, printable ? typed : KeyEvent.CHAR_UNDEFINED, shift, ctrl);
        }
        if (current() == screen) {
            screen.m_29116903(typed, lwjgl);
        }
    }
}
