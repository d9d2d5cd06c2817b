/* Stand-in for the game's literal chat text component (a game engine is not rebuilt). */
package net.minecraft.unmapped;

import java.util.ArrayList;
import java.util.List;

public class C_69136080 implements C_95231345 {
    private final String text;
    private final List<C_95231345> siblings = new ArrayList<>();
    private C_50927867 style;

    public C_69136080(String text) {
        this.text = text;
    }

    @Override
    public String text() {
        return text;
    }

    @Override
    public List<C_95231345> siblings() {
        return siblings;
    }

    @Override
    public String m_30058393() {
        StringBuilder sb = new StringBuilder(text);
        for (C_95231345 sibling : siblings) {
            sb.append(sibling.m_30058393());
        }
        return sb.toString();
    }

    @Override
    public C_95231345 m_92888947() {
        C_69136080 copy = new C_69136080(text);
        copy.m_37197707(m_07293437().copy());
        for (C_95231345 sibling : siblings) {
            copy.m_17670681(sibling.m_92888947());
        }
        return copy;
    }

    @Override
    public C_95231345 m_17670681(C_95231345 sibling) {
        sibling.m_07293437().parent = m_07293437();
        siblings.add(sibling);
        return this;
    }

    @Override
    public C_95231345 m_37287536(String text) {
        return m_17670681(new C_69136080(text));
    }

    @Override
    public C_95231345 m_37197707(C_50927867 style) {
        this.style = style;
        for (C_95231345 sibling : siblings) {
            sibling.m_07293437().parent = style;
        }
        return this;
    }

    @Override
    public C_50927867 m_07293437() {
        if (style == null) {
            style = new C_50927867();
        }
        return style;
    }
}
