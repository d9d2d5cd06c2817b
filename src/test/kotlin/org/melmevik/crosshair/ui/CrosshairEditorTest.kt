package org.melmevik.crosshair.ui

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.melmevik.GameHost
import org.melmevik.crosshair.config.CrosshairPixels

/** The drawing editor on the crosshair's config pages, driven like a user from the program's start. */
class CrosshairEditorTest {
    private fun act(line: String) = GameHost.act(line)

    /** the centre of the first text on screen that starts with [text] */
    private fun at(text: String): Pair<Int, Int> = act("find $text").removePrefix("found ").trim().split(" | ")
        .map { it.split(" ", limit = 3) }.first { it.size == 3 && it[2].startsWith(text) && it[0] != "0" }
        .let { it[0].toInt() to it[1].toInt() }

    private fun click(text: String, vararg how: String) = at(text).let { (x, y) -> act("click $x $y ${how.joinToString(" ")}") }

    private fun saved(): JsonObject =
        JsonParser.parseString(File(System.getProperty("game.dir"), "config/polycrosshair.json").readText()).asJsonObject

    private fun str(key: String) = saved()[key]?.asString.orEmpty()

    private fun pixel(profile: String, x: Int, y: Int) = CrosshairPixels.fromBase64(str("${profile}_image"))!![x, y]

    @Test
    fun `drawing on the config pages saves the profile and the in-game crosshair follows`() {
        for (p in listOf("enabled", "normal_enabled", "friendly_enabled")) act("config polycrosshair $p true")
        for (p in listOf("normal", "friendly")) act("config polycrosshair ${p}_grid_size 1")
        act("look nothing")
        // a profile's section switches are on that profile's page, not under General
        val outlines = listOf("General", "Normal").map { act("screen config polycrosshair $it"); act("find Outline:").trim() }
        assertEquals(listOf("found nothing", "found Outline: off"), outlines.map { it.replace(Regex("\\d+ \\d+ "), "") })
        assertContains(act("screen config polycrosshair Normal"), "screen: config polycrosshair Normal")
        var undo = at("Undo")
        // the canvas is 320 px square at the page's left, level with the Undo button; 15 cells
        fun cell(x: Float, y: Float) = "${36 + x * 320 / 15} ${undo.second - 13 + y * 320 / 15}"
        // the buttons' column starts 12 px right of the canvas; Copy and Paste share its width
        val right = 368 + 2 * (at("Paste").first - at("Copy").first) - 8
        // the first favourite tile (70 px) is 12 px right of the buttons, its trash icon at its top right
        val tile = "${right + 47} ${undo.second + 22}"
        val trash = "${right + 67} ${undo.second + 2}"
        while (act("find Saved crosshairs").startsWith("found nothing")) act("click $trash")
        click("Clear")
        assertEquals("", str("normal_circles"))

        // pen colour from the picker popup, then a Shift-locked stroke and a right-button erase
        val swatch = at("#")
        click("#")
        // the picker pops up 44 px below the swatch, at the buttons' right; its colour square's top right is red
        act("click ${right - 14} ${swatch.second + 45}")
        click("Close")
        act("drag ${cell(2.5f, 7.5f)} ${cell(5.5f, 8.5f)} shift")
        val pen = saved()["pen_color"].asInt
        assertNotEquals(-1, pen)
        assertEquals(listOf(pen, pen, pen, pen, 0), listOf(2, 3, 4, 5, 6).map { pixel("normal", it, 7) })
        assertEquals(0, pixel("normal", 5, 8))
        act("drag ${cell(5.5f, 7.5f)} ${cell(4.5f, 7.5f)} right")
        assertEquals(listOf(pen, pen, 0, 0), listOf(2, 3, 4, 5).map { pixel("normal", it, 7) })

        // a circle from a half-cell centre, then a mirrored line snapped to 45°
        click("Circle")
        act("drag ${cell(7.5f, 7.5f)} ${cell(10.5f, 7.5f)}")
        val hex = Integer.toHexString(pen)
        assertEquals("15;7.5:7.5:3.0:1.0:$hex", str("normal_circles"))
        click("Horizontal")
        click("Line")
        act("drag ${cell(1f, 1f)} ${cell(4f, 3.8f)} shift")
        val drawn = "15;7.5:7.5:3.0:1.0:$hex;1.0:1.0:4.0:4.0:1.0:$hex;14.0:1.0:11.0:4.0:1.0:$hex"
        assertEquals(drawn, str("normal_circles"))
        act("shot target/editor-drawn.png")

        // right click removes a line with its mirror copy; undo and redo by button and by key
        act("click ${cell(12.5f, 2.5f)} right")
        assertEquals("15;7.5:7.5:3.0:1.0:$hex", str("normal_circles"))
        click("Undo")
        assertEquals(drawn, str("normal_circles"))
        act("key z")
        assertEquals("15;7.5:7.5:3.0:1.0:$hex", str("normal_circles"))
        click("Redo")
        assertEquals(drawn, str("normal_circles"))
        act("key y")
        assertEquals("15;7.5:7.5:3.0:1.0:$hex", str("normal_circles"))
        act("key z")
        val image = str("normal_image")

        // a favourite saved, loaded back over a cleared canvas, deleted
        click("Save")
        assertEquals("$image|$drawn", str("favorites"))
        act("key delete")
        assertEquals("", str("normal_circles"))
        act("click $tile")
        assertEquals(image to drawn, str("normal_image") to str("normal_circles"))
        act("click $trash")
        assertEquals("", str("favorites"))

        // the in-game crosshair draws the new drawing
        assertContains(act("frame"), "blit polycrosshair:normal_art")

        // the share code, pasted on the Friendly page, reloads that page's editor
        click("Copy")
        assertContains(act("clipboard"), "clipboard: PolyCrosshair-")
        act("screen config polycrosshair Friendly")
        undo = at("Undo")
        click("Paste")
        assertEquals(image to drawn, str("friendly_image") to str("friendly_circles"))
        act("look teammate")
        assertContains(act("frame"), "blit polycrosshair:friendly_art")
        act("click ${cell(0.5f, 0.5f)}")
        assertEquals(pen, pixel("friendly", 0, 0))
        assertEquals(drawn, str("friendly_circles"))

        // Reset brings back each page's default drawing, with no shapes
        click("Reset")
        act("screen config polycrosshair Normal")
        click("Reset")
        val default = CrosshairPixels.fromBase64(CrosshairPixels.DEFAULT)!!.argb
        for (p in listOf("normal", "friendly")) {
            assertEquals("", str("${p}_circles"))
            assertTrue(CrosshairPixels.fromBase64(str("${p}_image"))!!.argb.contentEquals(default))
        }
        act("screen none")
    }
}
