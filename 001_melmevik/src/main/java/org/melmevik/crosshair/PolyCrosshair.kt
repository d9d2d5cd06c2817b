/*
 * Entry point: loads the config and then checks compatibility once per tick.
 */
package org.melmevik.crosshair

import net.fabricmc.api.ClientModInitializer
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.crosshair.config.ModConfig
import org.melmevik.oneconfig.api.event.v1.EventManager
import org.melmevik.oneconfig.api.event.v1.events.TickEvent

object PolyCrosshair : ClientModInitializer {
    const val NAME = "PolyCrosshair"

    @JvmField
    val LOGGER: Logger = LogManager.getLogger(NAME)

    override fun onInitializeClient() {
        // Loads the config before ticks begin, since `Compat.tick()` reads `ModConfig.enabled`.
        ModConfig.preload()

        EventManager.register(TickEvent.End::class.java) {
            Compat.tick()
        }
    }
}
