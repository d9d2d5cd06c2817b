/* Stand-in for the config library's platform access (the library is not fetched): the screen part. */
package org.melmevik.oneconfig.api.platform.v1

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screen.Screen

object Platform {
    private val screens = ScreenPlatform()

    @JvmStatic
    fun screen(): ScreenPlatform = screens
}

/** Shows screens through the game. */
class ScreenPlatform internal constructor() {
    /** Shows [screen] (a game screen), or goes back to the game with null. */
    fun display(screen: Any?) = Minecraft.m_20213497().setScreen(screen as Screen?)

    /** The open screen, or null in game. */
    fun current(): Any? = Minecraft.m_20213497().screen
}
