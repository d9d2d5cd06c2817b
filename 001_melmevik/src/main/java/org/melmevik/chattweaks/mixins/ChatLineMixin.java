/*
 * Gives the game's chat line the message component it was drawn from (set by ChatComponentMixin).
 */
package org.melmevik.chattweaks.mixins;

import net.minecraft.unmapped.C_46155730;
import net.minecraft.unmapped.C_95231345;

import org.jetbrains.annotations.Nullable;
import org.melmevik.chattweaks.util.ChatLineParent;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(C_46155730.class)
public abstract class ChatLineMixin implements ChatLineParent {
    @Unique
    @Nullable
    private C_95231345 chattweaks$parent;

    @Override
    public void chattweaks$setParent(C_95231345 parent) {
        this.chattweaks$parent = parent;
    }

    @Override
    @Nullable
    public C_95231345 chattweaks$getParent() {
        return this.chattweaks$parent;
    }
}
