/*
 * Text rules of the chat tweaks: blank, screenshot and divider messages, compact keys and counts,
 * timestamps, and the formatting colour nearest to an RGB colour.
 */
package org.melmevik.chattweaks.util;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.unmapped.C_95231345;

import org.jetbrains.annotations.Nullable;

public final class ChatUtils {
    /** a formatting code: the section sign and the code character */
    private static final Pattern FORMATTING = Pattern.compile("\u00a7.?");
    /** a line made only of separator characters, at least 5 of them */
    private static final Pattern DIVIDER = Pattern.compile("[-=_~*#+\u2500\u2501\u2550\u25ac\\s]{5,}");
    /** the count formatCount appends, at the end of a text */
    private static final Pattern COUNT = Pattern.compile(" \\((\\d+)\\)$");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    private ChatUtils() {
    }

    /** text without formatting codes */
    public static String stripFormatting(String text) {
        return FORMATTING.matcher(text).replaceAll("");
    }

    /** Empty, whitespace only or formatting codes only. */
    public static boolean isBlank(@Nullable String text) {
        return text == null || stripFormatting(text).isBlank();
    }

    /** The game's "Saved screenshot as ..." message. */
    public static boolean isScreenshot(C_95231345 component, String raw) {
        return stripFormatting(raw).startsWith("Saved screenshot as ");
    }

    /** The text repeats are matched by: the message without formatting and outer whitespace. */
    public static String compactKey(C_95231345 component, String raw) {
        return stripFormatting(raw).strip();
    }

    /** A separator line such as "-----" or "=====". */
    public static boolean isDivider(String raw) {
        String text = stripFormatting(raw).strip();
        return DIVIDER.matcher(text).matches();
    }

    /** the local time of day, hours and minutes */
    public static String getCurrentTime() {
        return LocalTime.now().format(TIME);
    }

    public static String formatTimestamp(String time) {
        return "[" + time + "]";
    }

    /** the count suffix of a stacked message */
    public static String formatCount(int count) {
        return " (" + count + ")";
    }

    /** The count formatCount put at the end of text, or 1 when there is none. */
    public static int extractCount(String text) {
        Matcher matcher = COUNT.matcher(text);
        if (!matcher.find()) return 1;
        try {
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** The colour formatting nearest to rgb (0xRRGGBB), by squared RGB distance. */
    public static ChatFormatting nearestFormatting(int rgb) {
        ChatFormatting best = ChatFormatting.WHITE;
        int bestDistance = Integer.MAX_VALUE;
        for (ChatFormatting formatting : ChatFormatting.values()) {
            int dr = (formatting.rgb >> 16 & 0xFF) - (rgb >> 16 & 0xFF);
            int dg = (formatting.rgb >> 8 & 0xFF) - (rgb >> 8 & 0xFF);
            int db = (formatting.rgb & 0xFF) - (rgb & 0xFF);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                best = formatting;
                bestDistance = distance;
            }
        }
        return best;
    }
}
