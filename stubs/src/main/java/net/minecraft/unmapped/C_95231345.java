/* Stand-in for the game's chat text component (a game engine is not rebuilt): own text, style and appended siblings. */
package net.minecraft.unmapped;

import java.util.List;

public interface C_95231345 {
    /** the own text, without the siblings */
    String text();

    /** the appended components */
    List<C_95231345> siblings();

    /** the plain text of this component and all its siblings */
    String m_30058393();

    /** a deep copy (own style copied, siblings copied) */
    C_95231345 m_92888947();

    /** appends a sibling; returns this */
    C_95231345 m_17670681(C_95231345 sibling);

    /** appends a literal text sibling; returns this */
    C_95231345 m_37287536(String text);

    /** sets the style; returns this */
    C_95231345 m_37197707(C_50927867 style);

    /** the style (created on first use) */
    C_50927867 m_07293437();
}
