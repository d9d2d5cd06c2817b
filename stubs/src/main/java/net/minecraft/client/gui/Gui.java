/* Stand-in for the game's in-game HUD (a game engine is not rebuilt): draws vanilla's crosshair and the attack indicator under it. */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_23527099;
import net.minecraft.unmapped.C_29058632;
import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_43718703;

public class Gui {
    /** Draws one frame of the in-game HUD. */
    public void render(float partialTicks) {
        C_43718703 window = new C_43718703(Minecraft.m_20213497());
        renderCrosshair(window);
        renderAttackIndicator(window);
    }

    /** vanilla's crosshair: the icons atlas's top-left 16 x 16 at the centre, inverting what is behind it */
    private void renderCrosshair(C_43718703 window) {
        if (!showCrosshair()) {
            return;
        }
        Minecraft.m_20213497().m_65924382().m_69671809(C_29058632.f_01232700);
        C_37925375.m_65692258();
        C_37925375.m_55656894(775, 769, 1, 0);
        C_29058632.m_83816474(window.m_39119333() / 2 - 7, window.m_16103615() / 2 - 7, 0, 0, 16, 16, 16, 16, 256, 256);
        C_37925375.m_55656894(770, 771, 1, 0);
    }

    /** the attack indicator's bar under the crosshair (this stand-in's attack is always charging) */
    private void renderAttackIndicator(C_43718703 window) {
        if (!showCrosshair()) {
            return;
        }
        int x = window.m_39119333() / 2 - 8;
        int y = window.m_16103615() / 2 - 7 + 16;
        Minecraft.m_20213497().m_65924382().m_69671809(C_29058632.f_01232700);
        C_29058632.m_83816474(x, y, 36, 94, 16, 4, 16, 4, 256, 256);
    }

    /** vanilla shows its crosshair in first person without the debug screen; a spectator only while pointing at an entity */
    private boolean showCrosshair() {
        Minecraft mc = Minecraft.m_20213497();
        if (mc.f_58088711.f_33865429 != 0 || mc.f_58088711.debugEnabled) {
            return false;
        }
        C_23527099 player = mc.f_28396371;
        return player == null || !player.m_13836848() || mc.f_81460813 != null && mc.f_81460813.f_38514196 != null;
    }
}
