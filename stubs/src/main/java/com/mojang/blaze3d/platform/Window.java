/* Stand-in for the game's window (a game engine is not rebuilt): its GUI-scaled height, as the game's scaled resolution works it out. */
package com.mojang.blaze3d.platform;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_43718703;

public class Window {
    public int getGuiScaledHeight() {
        return new C_43718703(Minecraft.m_20213497()).m_16103615();
    }
}
