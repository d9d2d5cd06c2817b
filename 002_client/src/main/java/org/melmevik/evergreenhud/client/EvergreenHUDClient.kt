package org.melmevik.evergreenhud.client

import net.fabricmc.api.ClientModInitializer
import org.melmevik.evergreenhud.client.hud.DayHud
import org.melmevik.evergreenhud.client.hud.EntityCounterHud
import org.melmevik.evergreenhud.client.hud.battery.BatteryHud
import org.melmevik.evergreenhud.client.hud.media.LyricsHud
import org.melmevik.evergreenhud.client.hud.media.MediaHud
import org.melmevik.evergreenhud.client.hud.mouse.MouseTurnTracker
import org.melmevik.oneconfig.api.hud.v1.HudManager

/** The HUD mod's start: registers one preview of each HUD kind and starts the turn tracker. */
object EvergreenHUDClient : ClientModInitializer {
    override fun onInitializeClient() {
        HudManager.register(BatteryHud(), DayHud(), EntityCounterHud(), MediaHud(), LyricsHud())
        MouseTurnTracker.initialize()
    }
}
