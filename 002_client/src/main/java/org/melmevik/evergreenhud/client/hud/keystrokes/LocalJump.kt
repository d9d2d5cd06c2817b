/*
 * Stores System.nanoTime when onJump gets the same instance Minecraft holds as the local player,
 * compared by identity; other entities are ignored. JvmStatic lets Java callers reach both members
 * statically.
 */
package org.melmevik.evergreenhud.client.hud.keystrokes

import net.minecraft.client.Minecraft

/** Records when the local player last jumped. */
object LocalJump {
    @JvmStatic
    var lastNanos = System.nanoTime() - 1_000_000_000L
        private set

    @JvmStatic
    fun onJump(entity: Any) {
        if (entity === Minecraft.getInstance().player) lastNanos = System.nanoTime()
    }
}
