/* Stand-in for the maker's HUD library (not fetched). Only the member the crosshair reads; the HUD area's HudManager holds the rest. */
package org.melmevik.oneconfig.api.hud.v1

import net.minecraft.client.Minecraft

object HudManager {
    /** whether the game's debug screen is open */
    val isDebugScreenVisible: Boolean
        get() = Minecraft.m_20213497().f_58088711.debugEnabled
}
