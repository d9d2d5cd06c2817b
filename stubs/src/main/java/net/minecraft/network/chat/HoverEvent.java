/* Stand-in for the game's chat hover event (a game engine is not rebuilt): an action and the text it shows. */
package net.minecraft.network.chat;

import net.minecraft.unmapped.C_95231345;

public class HoverEvent {
    public enum Action { SHOW_TEXT, SHOW_ITEM, SHOW_ENTITY }

    private final Action action;
    private final C_95231345 value;

    public HoverEvent(Action action, C_95231345 value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() {
        return action;
    }

    public C_95231345 getValue() {
        return value;
    }
}
