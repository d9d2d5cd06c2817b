/* Stand-in for the game's chat line (a game engine is not rebuilt): the tick it was added, its text and message id. */
package net.minecraft.unmapped;

public class C_46155730 {
    private final int ticks;
    private final C_95231345 text;
    private final int id;

    public C_46155730(int ticks, C_95231345 text, int id) {
        this.ticks = ticks;
        this.text = text;
        this.id = id;
    }

    /** the text */
    public C_95231345 m_15183391() {
        return text;
    }

    public int ticks() {
        return ticks;
    }

    public int id() {
        return id;
    }
}
