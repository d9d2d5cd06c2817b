/*
 * Lets skin code read the private BufferedImage f_46931887 of C_63022874 by casting the texture to
 * SkinTextureImageAccess.
 */
package org.melmevik.skinlayers.mixin;

import java.awt.image.BufferedImage;

import net.minecraft.unmapped.C_63022874;

import org.melmevik.skinlayers.skin.SkinTextureImageAccess;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Exposes the skin texture's image buffer.
 */
@Mixin(C_63022874.class)
public abstract class PlayerSkinTextureMixin implements SkinTextureImageAccess {
    @Shadow
    private BufferedImage f_46931887;

    @Override
    public BufferedImage image() {
        // Returns the field itself, so changes to the image act on the texture's own buffer.
        return f_46931887;
    }
}
