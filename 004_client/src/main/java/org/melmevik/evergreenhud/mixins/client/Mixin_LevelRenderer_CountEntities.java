/*
 * Copies the world renderer's rendered and total entity counters into EntityCounterEvent at the
 * end of every renderEntities call, then posts a new event through the event manager.
 */
package org.melmevik.evergreenhud.mixins.client;

import net.minecraft.client.renderer.LevelRenderer;
import org.melmevik.evergreenhud.client.EntityCounterEvent;
import org.melmevik.oneconfig.api.event.v1.EventManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Posts the entity counts of each frame once the world renderer has drawn its entities. */
@Mixin(LevelRenderer.class)
public class Mixin_LevelRenderer_CountEntities {
    @Shadow
    public int renderedEntities;

    @Shadow
    public int totalEntities;

    @Inject(method = "renderEntities(F)V", at = @At("TAIL"))
    private void evergreenhud$postCounts(float partialTicks, CallbackInfo ci) {
        // The counts are stored before the post, so listeners of the event read this frame's
        // numbers.
        EntityCounterEvent.setCounts(renderedEntities, totalEntities);
        EventManager.INSTANCE.post(new EntityCounterEvent());
    }
}
