/*
 * Shows the in-game day number as text by dividing a value read through Minecraft's client
 * instance by 24000, and refreshes it once a second.
 */
package org.melmevik.evergreenhud.client.hud

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import net.minecraft.client.Minecraft
import org.melmevik.evergreenhud.client.utils.CachedTextHud
import org.melmevik.oneconfig.api.hud.v1.Hud

class DayHud : CachedTextHud(
    name = "Day",
    category = Hud.Category.INFO,
    defaultText = "0"
) {
    override fun getText(): String {
        // When isReal() is false, the fixed sample "42" is shown instead.
        if (!isReal()) return "42"
        // one in-game day lasts 24000 ticks
        return Minecraft.m_20213497().f_26407825?.m_08839739()?.div(24000L)?.toString() ?: "0"
    }

    override fun updateFrequency(): Long {
        // One second expressed in nanoseconds, which is 1,000,000,000.
        return 1.toDuration(DurationUnit.SECONDS).inWholeNanoseconds
    }
}
