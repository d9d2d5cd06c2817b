/*
 * Blank space of an exact width in the game's font: spaces are 4 wide and bold spaces 5, so
 * "\u00a7l" switches bold on for the 5-wide ones and "\u00a7r" ends the run. strip takes such runs
 * out of a text again.
 */
package org.melmevik.chattweaks.util;

import java.util.regex.Pattern;

import net.minecraft.unmapped.C_69136080;
import net.minecraft.unmapped.C_95231345;

public final class Spacing {
    private static final Pattern RUN = Pattern.compile(" *\u00a7l *\u00a7r");

    private Spacing() {
    }

    /**
     * A component widthPx wide: a spaces and b bold spaces with 4a + 5b = widthPx, or the nearest
     * multiple of 4 for the few widths (1, 2, 3, 6, 7, 11) that no such sum gives.
     */
    public static C_95231345 of(int widthPx) {
        int width = Math.max(0, widthPx);
        int bold = 0;
        while (bold < 4 && (width - 5 * bold < 0 || (width - 5 * bold) % 4 != 0)) {
            bold++;
        }
        int plain;
        if (bold < 4) {
            plain = (width - 5 * bold) / 4;
        } else {
            bold = 0;
            plain = Math.round(width / 4f);
        }
        return new C_69136080(" ".repeat(plain) + "\u00a7l" + " ".repeat(bold) + "\u00a7r");
    }

    /** text without the runs of inserts */
    public static String strip(String text) {
        return RUN.matcher(text).replaceAll("");
    }
}
