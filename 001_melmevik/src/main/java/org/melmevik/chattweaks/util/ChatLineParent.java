/*
 * Implemented on the game's chat line by ChatLineMixin: the message component a drawn line came from.
 */
package org.melmevik.chattweaks.util;

import net.minecraft.unmapped.C_95231345;

import org.jetbrains.annotations.Nullable;

public interface ChatLineParent {
    void chattweaks$setParent(C_95231345 parent);

    @Nullable
    C_95231345 chattweaks$getParent();
}
