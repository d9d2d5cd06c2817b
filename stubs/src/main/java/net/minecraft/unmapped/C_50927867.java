/*
 * Stand-in for the game's chat style (a game engine is not rebuilt): colour and hover event; an
 * unset value is taken from the parent style (the style of the component this one was appended to).
 */
package net.minecraft.unmapped;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.HoverEvent;

public class C_50927867 {
    private ChatFormatting color;
    private HoverEvent hover;
    C_50927867 parent;

    /** sets the colour */
    public C_50927867 m_28212849(ChatFormatting color) {
        this.color = color;
        return this;
    }

    /** the hover event, own or inherited */
    public HoverEvent m_57419225() {
        return hover != null || parent == null ? hover : parent.m_57419225();
    }

    /** sets the hover event */
    public C_50927867 m_34059425(HoverEvent hover) {
        this.hover = hover;
        return this;
    }

    /** the colour, own or inherited */
    public ChatFormatting color() {
        return color != null || parent == null ? color : parent.color();
    }

    /** a copy of the own values, with the same parent */
    C_50927867 copy() {
        C_50927867 copy = new C_50927867().m_28212849(color).m_34059425(hover);
        copy.parent = parent;
        return copy;
    }
}
