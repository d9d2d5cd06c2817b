/* Stand-in for the game's math helper (a game engine is not rebuilt). */
package net.minecraft.unmapped;

public final class C_45510667 {
    private C_45510667() {
    }

    /** floor */
    public static int m_44742066(float value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }
}
