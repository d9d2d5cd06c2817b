/* Stand-in for the game's default player skin (a game engine is not rebuilt): Steve or Alex by uuid. */
package net.minecraft.unmapped;

import java.util.UUID;

public final class C_24605386 {
    private static final C_22168528 STEVE = new C_22168528("textures/entity/steve.png");
    private static final C_22168528 ALEX = new C_22168528("textures/entity/alex.png");

    private C_24605386() {
    }

    /** the default skin for a uuid */
    public static C_22168528 m_86876235(UUID id) {
        return (id.hashCode() & 1) == 1 ? ALEX : STEVE;
    }
}
