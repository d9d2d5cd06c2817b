/*
 * Builds and reads the game's show-text hover events.
 */
package org.melmevik.chattweaks.util;

import net.minecraft.network.chat.HoverEvent;
import net.minecraft.unmapped.C_95231345;

import org.jetbrains.annotations.Nullable;

public final class ChatCompat {
    private ChatCompat() {
    }

    /** a hover event showing text */
    public static HoverEvent showText(C_95231345 text) {
        return new HoverEvent(HoverEvent.Action.SHOW_TEXT, text);
    }

    /** the text a show-text hover event shows; null for none or another kind */
    @Nullable
    public static C_95231345 showTextValue(@Nullable HoverEvent event) {
        return event != null && event.getAction() == HoverEvent.Action.SHOW_TEXT ? event.getValue() : null;
    }
}
