/*
 * Hooks the crosshair into the in-game HUD: before vanilla draws its crosshair, the renderer draws
 * the custom (or restyled vanilla) one and vanilla's is skipped when it did; the attack indicator
 * moves clear of the crosshair art.
 */
package org.melmevik.crosshair.mixin;

import net.minecraft.client.gui.Gui;
import net.minecraft.unmapped.C_43718703;
import org.melmevik.crosshair.render.CrosshairRenderer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public abstract class GuiMixin {
    @Shadow
    private boolean showCrosshair() {
        throw new AssertionError();
    }

    /** runs before vanilla's own visibility check, which the renderer gets as vanillaVisible */
    @Inject(method = "renderCrosshair", at = @At("HEAD"), cancellable = true)
    private void polycrosshair$render(C_43718703 window, CallbackInfo ci) {
        if (CrosshairRenderer.INSTANCE.render(window, showCrosshair())) {
            ci.cancel();
        }
    }

    /** the indicator's top edge (its second int local), pushed below the crosshair art */
    @ModifyVariable(method = "renderAttackIndicator", at = @At("STORE"), ordinal = 1)
    private int polycrosshair$indicatorY(int y) {
        return CrosshairRenderer.INSTANCE.attackIndicatorY(y);
    }
}
