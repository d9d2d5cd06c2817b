/*
 * Stand-in for the game's font renderer (a game engine is not rebuilt): measures text with the
 * default font's glyph widths (one pixel of spacing included), skipping formatting codes
 * ("\u00a7" and a code character) and adding a pixel per glyph while bold ("\u00a7l") is on.
 */
package net.minecraft.client.gui;

public class Font {
    /** line height */
    public int f_30706543 = 9;

    private static final String NARROW = "!,.:;i|";
    private static final String SLIM = "'`l";
    private static final String SMALL = " I[]t";
    private static final String MEDIUM = "\"()*<>fk{}";

    /** the width of one glyph */
    public static int glyph(char c) {
        if (NARROW.indexOf(c) >= 0) return 2;
        if (SLIM.indexOf(c) >= 0) return 3;
        if (SMALL.indexOf(c) >= 0) return 4;
        if (MEDIUM.indexOf(c) >= 0) return 5;
        if (c == '@' || c == '~') return 7;
        return 6;
    }

    /** the width of a string */
    public int m_09235706(String text) {
        return measure(text, Integer.MAX_VALUE)[1];
    }

    /** how many characters of text fit into width */
    public int fit(String text, int width) {
        return measure(text, width)[0];
    }

    /** {characters that fit in limit, their width} */
    private static int[] measure(String text, int limit) {
        int width = 0;
        boolean bold = false;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                if (code == 'l') bold = true;
                else if (code == 'r' || Character.digit(code, 16) >= 0) bold = false;
                i += 2;
                continue;
            }
            int w = glyph(c) + (bold ? 1 : 0);
            if (width + w > limit) break;
            width += w;
            i++;
        }
        return new int[] {i, width};
    }
}
