/*
 * Gives read access to C_06682593's private f_20952428 flag, which the player renderer mixin
 * passes on as slim arms.
 */
package org.melmevik.skinlayers.mixin;

import net.minecraft.unmapped.C_06682593;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes whether the player model uses thin (slim) arms.
 */
@Mixin(C_06682593.class)
public interface PlayerEntityModelAccessor {
    @Accessor("f_20952428")
    boolean skinLayers$isThinArms();
}
