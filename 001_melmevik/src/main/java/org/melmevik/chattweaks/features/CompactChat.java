/*
 * Remembers, per compact key, the message line last added under it and when. The mixin asks for
 * an earlier line with touch, announces the message about to be added with expect, and settle binds
 * that key to the line the game then added at index 0.
 */
package org.melmevik.chattweaks.features;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.unmapped.C_46155730;
import net.minecraft.unmapped.C_95231345;

import org.jetbrains.annotations.Nullable;

public final class CompactChat {
    private record Seen(C_46155730 line, long time) {
    }

    private static final Map<String, Seen> SEEN = new HashMap<>();
    @Nullable
    private static String pendingKey;
    @Nullable
    private static C_95231345 pendingComponent;
    private static long lastTouch;

    private CompactChat() {
    }

    /** The line last added under key, if that was at most windowMs before nowMs; else null. */
    @Nullable
    public static C_46155730 touch(String key, long nowMs, long windowMs) {
        lastTouch = nowMs;
        Seen seen = SEEN.get(key);
        if (seen == null) return null;
        if (nowMs - seen.time() > windowMs) {
            SEEN.remove(key);
            return null;
        }
        return seen.line();
    }

    /** The message about to be added, and its key; (null, null) when it is not compacted. */
    public static void expect(@Nullable String key, @Nullable C_95231345 component) {
        pendingKey = key;
        pendingComponent = component;
    }

    /** Binds the pending key to the newest message, when that is the expected component. */
    public static void settle(List<C_46155730> messages) {
        if (pendingKey != null && !messages.isEmpty() && messages.get(0).m_15183391() == pendingComponent) {
            SEEN.put(pendingKey, new Seen(messages.get(0), lastTouch));
        }
        // Forgets lines the chat no longer keeps, so the map stays as small as the chat.
        if (SEEN.size() > messages.size()) {
            Set<C_46155730> kept = Collections.newSetFromMap(new IdentityHashMap<>());
            kept.addAll(messages);
            SEEN.values().removeIf(seen -> !kept.contains(seen.line()));
        }
        expect(null, null);
    }

    /** Removes line (the very object) from messages; its former index, or -1 when absent. */
    public static int drop(List<C_46155730> messages, C_46155730 line) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i) == line) {
                messages.remove(i);
                return i;
            }
        }
        return -1;
    }
}
