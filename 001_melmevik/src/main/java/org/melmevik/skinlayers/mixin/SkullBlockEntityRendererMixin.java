/*
 * Wraps each call of m_95502655 with SkullLayerBinder. On entry it binds the overlay part of the
 * skull model f_65158472, passing the profile only when skullType is 3. On every return it clears
 * that same part. Both hooks look up the part the same way, so bind and clear get the same part,
 * or both get null.
 */
package org.melmevik.skinlayers.mixin;

import com.mojang.authlib.GameProfile;

import net.minecraft.unmapped.C_28786548;
import net.minecraft.unmapped.C_29751036;
import net.minecraft.unmapped.C_32120254;
import net.minecraft.unmapped.C_37269997;
import net.minecraft.unmapped.C_94760802;

import org.melmevik.skinlayers.SkullLayerBinder;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skull interceptor: binds the skull overlay part around each skull render,
 * for both placed blocks and item-form heads.
 */
@Mixin(C_29751036.class)
public abstract class SkullBlockEntityRendererMixin {
    /**
     * Only skullType 3 forwards the GameProfile. Every other type is bound with null.
     */
    @Unique private static final int PLAYER_SKULL = 3;

    @Final @Shadow private C_32120254 f_65158472;

    @Inject(
        method = "m_95502655(FFFLnet/minecraft/unmapped/C_28786548;FILcom/mojang/authlib/GameProfile;I)V",
        at = @At("HEAD")
    )
    private void skinLayers$bind(float x, float y, float z, C_28786548 facing, float yRot, int skullType, GameProfile profile, int destroyStage, CallbackInfo ci) {
        // The part is looked up again on each call rather than cached, so it follows whatever
        // f_65158472 holds at that moment.
        SkullLayerBinder.bind(skinLayers$overlayPart(), skullType == PLAYER_SKULL ? profile : null);
    }

    @Inject(
        method = "m_95502655(FFFLnet/minecraft/unmapped/C_28786548;FILcom/mojang/authlib/GameProfile;I)V",
        at = @At("RETURN")
    )
    private void skinLayers$unbind(float x, float y, float z, C_28786548 facing, float yRot, int skullType, GameProfile profile, int destroyStage, CallbackInfo ci) {
        SkullLayerBinder.clear(skinLayers$overlayPart());
    }

    /**
     * Resolves the {@code C_94760802} that hosts the mesh: the overlay part of
     * the skull model, or {@code null} when the model has no overlay.
     */
    @Unique
    private C_94760802 skinLayers$overlayPart() {
        final C_32120254 skullModel = this.f_65158472;
        // The (Object) cast lets the instanceof compile even though the compiler sees C_32120254
        // as a type that cannot match C_37269997.
        if ((Object) skullModel instanceof C_37269997) {
            // The cast is valid because SkullOverlayEntityModelAccessor is mixed into C_37269997.
            return ((SkullOverlayEntityModelAccessor) skullModel).skinLayers$overlayPart();
        }
        // Any other model type yields null, and bind and clear then both receive null.
        return null;
    }
}
