/*
 * Stand-in for the game's chat HUD (a game engine is not rebuilt). Adding a message does what the
 * game does: wraps it into drawn lines of the chat width, adds them at index 0 and caps them at
 * 100, then (unless display-only) adds the message at index 0 and caps the messages at 100.
 */
package net.minecraft.unmapped;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

public class C_51094326 {
    /** messages, newest first */
    private final List<C_46155730> f_59243976 = new ArrayList<>();
    /** drawn (wrapped) lines, bottom first */
    private final List<C_46155730> f_88224172 = new ArrayList<>();
    /** scroll offset into the drawn lines */
    private int f_01826520;
    private boolean scrolled;
    private int ticks;
    /** whether the chat screen is open */
    public boolean open;

    public C_51094326() {
        Minecraft.TICK_HOOKS.add(() -> ticks++);
    }

    /** adds a message; a non-zero id first removes the lines with that id */
    public void m_21304075(C_95231345 text, int id) {
        this.m_83194020(text, id, this.ticks, false);
    }

    private void m_83194020(C_95231345 text, int id, int ticks, boolean displayOnly) {
        if (id != 0) {
            this.remove(id);
        }
        int width = C_45510667.m_44742066(this.m_55446995() / this.m_22474860());
        for (C_95231345 line : wrap(text, width)) {
            if (this.m_96530659() && this.f_01826520 > 0) {
                this.scrolled = true;
                this.scroll(1);
            }
            this.f_88224172.add(0, new C_46155730(ticks, line, id));
        }
        while (this.f_88224172.size() > 100) {
            this.f_88224172.remove(this.f_88224172.size() - 1);
        }
        if (!displayOnly) {
            this.f_59243976.add(0, new C_46155730(ticks, text, id));
            while (this.f_59243976.size() > 100) {
                this.f_59243976.remove(this.f_59243976.size() - 1);
            }
        }
    }

    private void remove(int id) {
        this.f_88224172.removeIf(line -> line.id() == id);
        this.f_59243976.removeIf(line -> line.id() == id);
    }

    public void scroll(int lines) {
        this.f_01826520 = Math.max(0, Math.min(this.f_01826520 + lines, this.f_88224172.size() - this.m_81289727()));
        if (this.f_01826520 == 0) {
            this.scrolled = false;
        }
    }

    /** clears the chat, as leaving a world does */
    public void clear() {
        this.f_59243976.clear();
        this.f_88224172.clear();
        this.f_01826520 = 0;
    }

    public List<C_46155730> messages() {
        return this.f_59243976;
    }

    public List<C_46155730> lines() {
        return this.f_88224172;
    }

    /** chat scale */
    public float m_22474860() {
        return 1.0F;
    }

    /** chat width in GUI units */
    public int m_55446995() {
        return 320;
    }

    /** visible line count: 180 units high while open, else 90, over a line height of 9 */
    public int m_81289727() {
        return (this.m_96530659() ? 180 : 90) / 9;
    }

    /** whether the chat is open */
    public boolean m_96530659() {
        return this.open;
    }

    /**
     * Splits text into lines at most width wide, each holding the text's parts with their
     * resolved styles; a line breaks at its last space (dropped) where it can, and at "\n".
     */
    private static List<C_95231345> wrap(C_95231345 text, int width) {
        Font font = Minecraft.m_20213497().f_21497584;
        List<C_95231345> lines = new ArrayList<>();
        List<C_95231345> parts = new ArrayList<>();
        flatten(text, parts);
        C_95231345 line = new C_69136080("");
        int used = 0;
        for (C_95231345 part : parts) {
            String rest = part.text();
            while (true) {
                int nl = rest.indexOf('\n');
                String piece = nl >= 0 ? rest.substring(0, nl) : rest;
                int n = font.fit(piece, width - used);
                int skip = 0;
                if (n < piece.length()) {
                    int space = piece.lastIndexOf(' ', n);
                    if (space > 0 || (space == 0 && used > 0)) {
                        n = space;
                        skip = 1;
                    } else if (used > 0) {
                        n = 0;
                    } else {
                        n = Math.max(n, 1);
                    }
                } else if (nl < 0) {
                    used += append(line, piece, part.m_07293437(), font);
                    break;
                } else {
                    skip = 1;
                }
                append(line, piece.substring(0, n), part.m_07293437(), font);
                lines.add(line);
                line = new C_69136080("");
                used = 0;
                rest = rest.substring(n + skip);
            }
        }
        if (!line.siblings().isEmpty() || lines.isEmpty()) {
            lines.add(line);
        }
        return lines;
    }

    private static int append(C_95231345 line, String text, C_50927867 style, Font font) {
        if (!text.isEmpty()) {
            line.m_17670681(new C_69136080(text).m_37197707(new C_50927867().m_28212849(style.color()).m_34059425(style.m_57419225())));
        }
        return font.m_09235706(text);
    }

    private static void flatten(C_95231345 text, List<C_95231345> parts) {
        parts.add(text);
        for (C_95231345 sibling : text.siblings()) {
            flatten(sibling, parts);
        }
    }
}
