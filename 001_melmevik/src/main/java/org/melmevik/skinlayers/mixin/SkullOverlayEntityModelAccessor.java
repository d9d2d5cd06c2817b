/*
 * Gives read access to C_37269997's f_01897864 part, which the skull renderer mixin uses as the
 * host for the overlay mesh.
 */
package org.melmevik.skinlayers.mixin;

import net.minecraft.unmapped.C_37269997;
import net.minecraft.unmapped.C_94760802;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the overlay head part of the humanoid skull model.
 */
@Mixin(C_37269997.class)
public interface SkullOverlayEntityModelAccessor {
    @Accessor("f_01897864")
    C_94760802 skinLayers$overlayPart();
}
