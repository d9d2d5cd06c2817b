/*
 * Checks the text rules of DayHud and EntityCounterHud. An unplaced HUD is a preview with fixed
 * sample text; one placed through HudManager.place reads live data. A placed counter takes its
 * counts from posted EntityCounterEvents and stops once removed.
 */
package org.melmevik.evergreenhud

import kotlin.test.Test
import kotlin.test.assertEquals
import net.minecraft.client.Minecraft
import net.minecraft.client.world.ClientWorld
import org.melmevik.evergreenhud.client.EntityCounterEvent
import org.melmevik.evergreenhud.client.hud.DayHud
import org.melmevik.evergreenhud.client.hud.EntityCounterHud
import org.melmevik.oneconfig.api.event.v1.EventManager
import org.melmevik.oneconfig.api.hud.v1.HudManager

/** The text rules of the day and entity counter HUDs. */
class HudTextTest {
    @Test
    fun `day is the world time in whole days, 0 without a world, 42 in the preview`() {
        val preview = DayHud()
        // The placed copy reads live time; the unplaced one stays a preview.
        val day = HudManager.place(preview, 0f, 0f) as DayHud
        val mc = Minecraft.m_20213497()
        mc.f_26407825 = ClientWorld().apply { timeOfDay = 100_000 }
        // 100,000 / 24,000 rounds down to day 4.
        assertEquals("4", day.getText())
        mc.f_26407825.timeOfDay = 23_999
        // 23,999 is still day 0.
        assertEquals("0", day.getText())
        mc.f_26407825 = null
        // With f_26407825 set to null, the day shows 0.
        assertEquals("0", day.getText())
        assertEquals("42", preview.getText())
    }

    @Test
    fun `entity counter follows the posted counts until removed`() {
        val preview = EntityCounterHud()
        assertEquals("24/87", preview.getText())
        preview.showTotal = false
        assertEquals("24", preview.getText())

        val counter = HudManager.place(EntityCounterHud(), 0f, 0f) as EntityCounterHud
        // A placed counter shows 0 until counts are posted.
        assertEquals("0", counter.getText())
        fun post(rendered: Int, total: Int) {
            EntityCounterEvent.setCounts(rendered, total)
            EventManager.post(EntityCounterEvent())
        }
        post(24, 87)
        assertEquals("24/87", counter.getText())
        counter.showTotal = false
        // With showTotal off, the same counts show only the rendered number.
        post(24, 87)
        assertEquals("24", counter.getText())
        HudManager.remove(counter)
        post(5, 6)
        // After removal, posting 5 and 6 no longer changes the text.
        assertEquals("24", counter.getText())
    }
}
