/*
 * Ties the player renderer's model to skin layers through PlayerLayerBinder. After m_21812092
 * returns, the model from m_01101980 and its f_20952428 flag are handed to bind together with the
 * player. m_22498300 and m_19833560 each set the binder's first-person flag on entry and clear it
 * on return, so code running inside them sees that context.
 */
package org.melmevik.skinlayers.mixin;

import net.minecraft.unmapped.C_06682593;
import net.minecraft.unmapped.C_23527099;
import net.minecraft.unmapped.C_34859172;

import org.melmevik.skinlayers.PlayerLayerBinder;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_34859172.class)
public abstract class PlayerEntityRendererMixin {
    @Shadow public abstract C_06682593 m_01101980();

    /**
     * Binds the renderer's player model to the player's skin layers.
     */
    @Inject(
        method = "m_21812092(Lnet/minecraft/unmapped/C_23527099;)V",
        at = @At("RETURN")
    )
    private void skinLayers$bindLayers(C_23527099 player, CallbackInfo ci) {
        // This runs at RETURN, so the binding happens after m_21812092's own body has finished
        // with the model.
        final C_06682593 model = m_01101980();
        // The cast works because PlayerEntityModelAccessor is mixed into C_06682593.
        final boolean slim = ((PlayerEntityModelAccessor) model).skinLayers$isThinArms();
        PlayerLayerBinder.bind(model, player, slim);
    }

    // Bracket the first-person arm draws so the binder knows the context.
    @Inject(method = "m_22498300(Lnet/minecraft/unmapped/C_23527099;)V", at = @At("HEAD"))
    private void skinLayers$beginRightArm(C_23527099 player, CallbackInfo ci) {
        PlayerLayerBinder.setFirstPerson(true);
    }

    /**
     * Return sets false instead of restoring the earlier value, so the flag is a plain on/off and
     * the arm calls are not counted.
     */
    @Inject(method = "m_22498300(Lnet/minecraft/unmapped/C_23527099;)V", at = @At("RETURN"))
    private void skinLayers$endRightArm(C_23527099 player, CallbackInfo ci) {
        PlayerLayerBinder.setFirstPerson(false);
    }

    @Inject(method = "m_19833560(Lnet/minecraft/unmapped/C_23527099;)V", at = @At("HEAD"))
    private void skinLayers$beginLeftArm(C_23527099 player, CallbackInfo ci) {
        PlayerLayerBinder.setFirstPerson(true);
    }

    @Inject(method = "m_19833560(Lnet/minecraft/unmapped/C_23527099;)V", at = @At("RETURN"))
    private void skinLayers$endLeftArm(C_23527099 player, CallbackInfo ci) {
        PlayerLayerBinder.setFirstPerson(false);
    }
}
