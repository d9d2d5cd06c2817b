package org.melmevik.evergreenhud

import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.melmevik.GameHost.act

/** The HUD mod through the started program: placed HUDs, their options, the editor, one frame. */
class HudFrameTest {
    private fun frame(name: String): String {
        val png = File("target/hud-test/$name.png").apply { parentFile.mkdirs() }
        return act("hud ${png.path}").also { assertTrue(png.length() > 0) }
    }

    @Test
    fun `entity counter, day and editor in one frame through the manager`() {
        act("place entity_counter 4 40")
        act("place day 4 24")
        act("time 100000")
        act("entities 24 87")
        val first = frame("counts")
        assertContains(first, "text [Entities: 24/87, 4]")
        // the counter's box is drawn where it was placed (2 pixels per unit)
        val image = ImageIO.read(File("target/hud-test/counts.png"))
        assertEquals(854, image.width)
        assertTrue(image.getRGB(10, 84) ushr 24 > 0, "background drawn at the counter's place")
        assertEquals(0, image.getRGB(600, 300) ushr 24, "nothing drawn elsewhere")
        // an option set draws the HUD again, its text unchanged: the day's background goes
        assertTrue(image.getRGB(10, 52) ushr 24 > 0, "the day's background")
        act("config hud:day showBackground false")
        frame("day-no-background")
        assertEquals(0, ImageIO.read(File("target/hud-test/day-no-background.png")).getRGB(10, 52) ushr 24)

        assertContains(act("config hud:entity_counter showTotal false"), "showTotal = false")
        assertContains(frame("no-total"), "Entities: 24, 4]")
        act("entities 3 5")
        assertContains(frame("changed"), "Entities: 3, 4]")
        act("config hud:entity_counter caseType 1")
        act("config hud:entity_counter prefix E:")
        assertContains(frame("case"), "E:3, 4]")

        act("editing on")
        act("place battery 100 4")
        act("config hud:battery showTimeRemaining true")
        // the battery shows once the poller has read the backend
        var editing = frame("editing")
        repeat(50) { if ("battery(hidden)" in editing) editing = frame("editing").also { Thread.sleep(100) } }
        act("editing off")
        // previews of every kind, and an unknown battery shows the example while editing
        assertContains(editing, "HUDs, Battery, 72%, Day, 42, Entity Counter, Entities: 24/87, Media Player, Lyrics]")
        assertContains(editing, "72% 2h 14m, HUDs")
        assertTrue("battery(hidden)" in frame("played"), "an unknown battery shows nothing in play")
    }

    @Test
    fun `turning the player feeds the turn tracker once`() {
        val before = Regex("yaw (\\S+) pitch (\\S+)").find(act("turn 0 0"))!!.groupValues
        val after = Regex("yaw (\\S+) pitch (\\S+)").find(act("turn 1.5 -2"))!!.groupValues
        assertEquals(1.5, after[1].toDouble() - before[1].toDouble(), 1e-6)
        assertEquals(-2.0, after[2].toDouble() - before[2].toDouble(), 1e-6)
    }
}
