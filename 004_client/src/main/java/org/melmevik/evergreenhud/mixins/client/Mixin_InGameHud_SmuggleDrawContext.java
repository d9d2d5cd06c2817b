/*
 * Declares a Mixin class bound to Minecraft's Gui, with an empty body that injects nothing.
 */
package org.melmevik.evergreenhud.mixins.client;

import net.minecraft.client.gui.Gui;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Gui.class)
@SuppressWarnings("ALL")
public class Mixin_InGameHud_SmuggleDrawContext {
}
