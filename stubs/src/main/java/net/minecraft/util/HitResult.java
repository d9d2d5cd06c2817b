/* Stand-in for the game's hit result (a game engine is not rebuilt): what the crosshair points at. */
package net.minecraft.util;

import net.minecraft.unmapped.C_42232651;

public class HitResult {
    /** the entity hit, or null for a block or nothing */
    public C_42232651 f_38514196;

    public HitResult(C_42232651 entity) {
        this.f_38514196 = entity;
    }
}
