/*
 * Sets SkullLayerBinder's item-render flag to true when m_15650289 starts and back to false when
 * it returns, so a skull drawn anywhere inside that call reads as an item render.
 */
package org.melmevik.skinlayers.mixin;

import net.minecraft.unmapped.C_76184537;
import net.minecraft.unmapped.C_88708284;

import org.melmevik.skinlayers.SkullLayerBinder;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks item-stack renders so skulls drawn as items can be told apart from
 * placed skull blocks.
 */
@Mixin(C_76184537.class)
public abstract class BlockEntityItemStackRenderHelperMixin {
    @Inject(
        method = "m_15650289(Lnet/minecraft/unmapped/C_88708284;)V",
        at = @At("HEAD")
    )
    private void skinLayers$beginItem(C_88708284 itemStack, CallbackInfo ci) {
        SkullLayerBinder.setItemRender(true);
    }

    @Inject(
        method = "m_15650289(Lnet/minecraft/unmapped/C_88708284;)V",
        at = @At("RETURN")
    )
    private void skinLayers$endItem(C_88708284 itemStack, CallbackInfo ci) {
        // A RETURN injection runs before each return of m_15650289, so the flag is cleared on
        // every normal exit, not just the last one.
        SkullLayerBinder.setItemRender(false);
    }
}
