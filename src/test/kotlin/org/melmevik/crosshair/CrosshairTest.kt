/*
 * Drives the crosshair mod through GameHost text commands and checks the replies: config rows, the
 * target's kind, and the draw log a frame prints. All tests share one GameHost, so most start with
 * reset() to get a known profile setup. runProgram starts a second JVM from the built classes for
 * the two cases one process can't show: settings surviving a restart, and the lock that another
 * mod's presence triggers at start-up.
 */
package org.melmevik.crosshair

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.GameHost
import org.melmevik.crosshair.config.CrosshairCircles
import org.melmevik.crosshair.config.CrosshairPixels
import org.melmevik.crosshair.config.GridSize
import org.melmevik.crosshair.config.Line

class CrosshairTest {
    /**
     * Each command line goes to GameHost.act, and the assertions read the text it returns.
     */
    private fun act(line: String) = GameHost.act(line)
    /**
     * The returned reply is how a refused write shows, e.g. "friendly_grid_size is disabled; not
     * set".
     */
    private fun set(path: String, value: Any) = act("config polycrosshair $path $value")
    /**
     * Takes the option's row from the full config listing; first throws if no row starts with
     * "path = ", so a renamed option fails loudly.
     */
    private fun line(path: String) = act("config polycrosshair").lines().first { it.startsWith("$path = ") }

    /** the global switch on, only Normal on (default drawing, no outline, no custom scale), no vanilla restyle */
    private fun reset() {
        set("enabled", true)
        set("normal_enabled", true)
        set("normal_image", CrosshairPixels.DEFAULT)
        set("normal_outline.enabled", false)
        set("normal_scale.enabled", false)
        // With Friendly and Enemy off, every target falls back to Normal.
        for (p in listOf("friendly", "enemy")) set("${p}_enabled", false)
        set("vanilla_enabled", false)
        // Clears the target so the no-target case is in use.
        act("look nothing")
    }

    @Test
    fun `controls are disabled while their switch is off`() {
        reset()
        // While the outline switch is off, its thickness row ends with the [disabled] suffix.
        assertTrue(line("normal_outline.thickness").endsWith("[disabled]"))
        set("normal_outline.enabled", true)
        // The replace accepts 0.5 or the 0.75 the share-code test writes, since state carries
        // across tests in the shared host.
        assertEquals("normal_outline.thickness = 0.5", line("normal_outline.thickness").replace("0.75", "0.5"))
        assertTrue(line("friendly_grid_size").endsWith("[disabled]"))
        // A disabled option and a hidden one refuse a write with different replies.
        assertEquals("friendly_grid_size is disabled; not set\n", set("friendly_grid_size", 2))
        assertEquals("pen_color is hidden; not set\n", set("pen_color", 0))
        set("vanilla_enabled", true)
        set("vanilla_blending.enabled", true)
        // Turning blending on disables vanilla_color; with blending off the row has no bracketed
        // suffix at all.
        assertTrue(line("vanilla_color").endsWith("[disabled]"))
        set("vanilla_blending.enabled", false)
        assertFalse(line("vanilla_color").endsWith("]"))
    }

    @Test
    fun `the target picks the profile, falling back to Normal, then vanilla`() {
        reset()
        // A hostile counts as ENEMY, but with Enemy off the Normal art is drawn at 206,113.
        assertEquals("looking at hostile: ENEMY\n", act("look hostile"))
        assertContains(act("frame"), "blit polycrosshair:normal_art at 206,113 size 15x15")
        // the attack indicator (at 205,129) moves below art that reaches over it
        set("normal_scale.enabled", true)
        set("normal_scale.scale", 4)
        // At scale 4 the art reaches over the attack indicator, so it moves down from y 129 to
        // 135.
        assertContains(act("frame"), "blit minecraft:textures/gui/icons.png at 205,135 size 16x4")
        set("enemy_enabled", true)
        val enemy = act("frame")
        assertContains(enemy, "blit polycrosshair:enemy_art at 206,113 size 15x15 from 0,0 30x30 of 30x30 tint 1,1,1,1 blend 775,769,1,0")
        // After the draw, the frame reports a blend, colour and bound icons texture different from
        // the ones the draw used.
        assertContains(enemy, "after: blend 770,771,1,0 color 1.0,1.0,1.0,1.0 bound minecraft:textures/gui/icons.png")
        act("look nothing")
        assertContains(act("frame"), "polycrosshair:normal_art")
        set("normal_enabled", false)
        // With Normal off as well, no profile is left and the vanilla 16x16 icon is drawn in its
        // place.
        assertContains(act("frame"), "blit minecraft:textures/gui/icons.png at 206,113 size 16x16 from 0,0 16x16 of 256x256 tint 1,1,1,1 blend 775,769,1,0")
        set("enabled", false)
        set("vanilla_enabled", true)
        set("vanilla_blending.enabled", false)
        set("vanilla_color", "#ff00ff00")
        val restyled = act("frame")
        // With the mod off but the vanilla restyle on, the icon is drawn at 0,0 after a translate,
        // and "#ff00ff00" shows up as tint 0,1,0,1.
        assertContains(restyled, "glTranslatef [206.0, 112.5, 0.0]")
        assertContains(restyled, "blit minecraft:textures/gui/icons.png at 0,0 size 16x16 from 0,0 16x16 of 256x256 tint 0,1,0,1 blend 770,771,1,0")
    }

    @Test
    fun `low health tints, a drawn bow spreads, third person follows its switch`() {
        reset()
        set("normal_health.enabled", true)
        act("self health 5")
        // At health 5 the mask texture is drawn with tint 1,0.235,0.235,1 instead of plain white.
        assertContains(act("frame"), "blit polycrosshair:normal_mask at 206,113 size 15x15 from 0,0 30x30 of 30x30 tint 1,0.235,0.235,1")
        act("self health 20")
        set("normal_bow.enabled", true)
        set("normal_bow.animation_scale", 4)
        act("self bow 10")
        val spread = act("frame")
        // A drawn bow at animation scale 4 splits the art into four 8x8 pieces: x at 204 and 215,
        // y at 111 and 122.
        for (at in listOf("204,111", "215,111", "204,122", "215,122")) assertContains(spread, "normal_art at $at size 8x8")
        act("self bow none")
        act("self view 1")
        set("normal_third_person", false)
        // In third person with the switch off, nothing at all is blitted, not even the vanilla
        // icon.
        assertFalse(act("frame").contains("blit"))
        set("normal_third_person", true)
        assertContains(act("frame"), "normal_art")
        act("self view 0")
        set("normal_health.enabled", false)
        set("normal_bow.enabled", false)
    }

    @Test
    fun `targets are classified by team, then category, then player`() {
        // Each reply reads "...: KIND", and substringAfter keeps only the kind.
        val kinds = listOf("nothing", "teammate", "enemy", "hostile", "passive").map { act("look $it").trim().substringAfter(": ") }
        // Teammates and passives count as FRIENDLY; enemies and hostiles count as ENEMY.
        assertEquals(listOf("NORMAL", "FRIENDLY", "ENEMY", "ENEMY", "FRIENDLY"), kinds)
    }

    @Test
    fun `textures are built once per drawing and rebuilt when it changes`() {
        reset()
        act("frame")
        // The first frame may upload textures; a second frame with no change must not.
        assertFalse(act("frame").contains("upload"))
        set("normal_outline.enabled", true)
        val rebuilt = act("frame")
        // Turning the outline on rebuilds in the next frame: three uploads and two
        // glDeleteTextures calls.
        assertEquals(3, Regex("upload texture").findAll(rebuilt).count())
        assertEquals(2, Regex("glDeleteTextures").findAll(rebuilt).count())
        assertContains(rebuilt, "polycrosshair:normal_outline")
        val png = Files.createTempFile("outline", ".png")
        // The outline texture saved to a PNG is 30x30, twice the 15-cell grid.
        assertContains(act("texture polycrosshair:normal_outline $png"), "(30x30)")
        set("normal_image", CrosshairPixels.empty(15))
        // An empty drawing leaves no polycrosshair texture in the frame.
        assertFalse(act("frame").contains("polycrosshair:"))
        set("normal_image", CrosshairPixels.DEFAULT)
    }

    @Test
    fun `share codes round trip, bad codes change nothing, Lunar codes import`() {
        reset()
        set("normal_outline.enabled", true)
        set("normal_outline.thickness", 0.75)
        val code = act("share normal").trim()
        assertTrue(code.startsWith("PolyCrosshair-"))
        // A code exported from Normal and imported into Friendly must export back unchanged.
        assertEquals("import into friendly: true\n", act("import friendly $code"))
        assertEquals(code, act("share friendly").trim())
        val noImage = ByteArrayOutputStream().also { b -> GZIPOutputStream(b).use { it.write("""{"image":"nope","grid":2}""".toByteArray()) } }
        for (bad in listOf("garbage", "PolyCrosshair-AAAA", "PolyCrosshair-" + Base64.getEncoder().encodeToString(noImage.toByteArray()), "LCCH-99-AAAA", "LCCH-9-AQ"))
            // Every code in the list is refused, including a gzip JSON payload whose image is bad.
            assertEquals("import into friendly: false\n", act("import friendly $bad"))
        // Refused imports leave Friendly's drawing as it was.
        assertEquals(code, act("share friendly").trim())
        // a 20-cell diagonal: one bit a pixel, row by row, least significant bit first
        val bits = ByteArray(50).also { b -> for (i in 0 until 20) (i * 21).let { b[it / 8] = (b[it / 8].toInt() or (1 shl it % 8)).toByte() } }
        set("enemy_enabled", true)
        // Cell (i, i) of the 20-wide grid is bit 21i, e.g. i = 3 sets bit 63, which is byte 7, bit
        // 7; 400 bits fill the 50 bytes.
        assertEquals("import into enemy: true\n", act("import enemy LCCH-20-" + Base64.getEncoder().encodeToString(bits)))
        // The 20-cell import picks grid size 2, as GridSize.fitting(20) gives TWO.
        assertEquals("enemy_grid_size = 2", line("enemy_grid_size"))
        assertEquals("pressed enemy_copy\n", set("enemy_copy", "press"))
        // After enemy_copy is pressed, Enemy's code equals the one Normal exported.
        assertEquals(code, act("share enemy").trim())
        // after a restart the imported drawing is still Friendly's
        val restarted = runProgram(File(System.getProperty("game.dir")), emptyList(), "share friendly")
        // A fresh JVM on the same game directory still shares the drawing under Friendly, so the
        // import was written to disk.
        assertContains(restarted, code)
    }

    @Test
    fun `a conflicting mod locks the crosshair off with one notification`() {
        val dir = Files.createTempDirectory("conflict").toFile()
        // A new temp game directory keeps the lock out of the shared config; the two ids become
        // fake mods on the class path.
        val out = runProgram(dir, listOf("dynamiccrosshair", "entitycrosshair"),
            "tick 3", "config polycrosshair enabled true", "toggles", "frame")
        // Three ticks still give only one notification.
        assertEquals(1, Regex("notification").findAll(out).count())
        assertContains(out, "notification ERROR PolyCrosshair: Turned off because Dynamic Crosshair is installed. Remove it to use PolyCrosshair.")
        // The locked enabled switch refuses the write, the toggle list shows this mod off and the
        // other on, and the vanilla icon is drawn.
        assertContains(out, "enabled is disabled; not set")
        assertContains(out, "toggle polycrosshair off")
        assertContains(out, "toggle entitycrosshair on")
        assertContains(out, "blit minecraft:textures/gui/icons.png at 206,113 size 16x16")
    }

    @Test
    fun `the drawing model resizes, encodes and picks grids`() {
        val plus = CrosshairPixels.fromBase64(CrosshairPixels.DEFAULT)!!
        // The default drawing has 17 pixels equal to -1, i.e. opaque white.
        assertEquals(17, plus.argb.count { it == -1 })
        assertTrue(plus.argb.contentEquals(CrosshairPixels.fromBase64(plus.toBase64())!!.argb))
        // Resizing to 31 cells keeps (15,11) opaque but not (15,10).
        assertTrue(plus.resized(31, false).isOpaque(15, 11))
        assertFalse(plus.resized(31, false).isOpaque(15, 10))
        val enc = "15;7.5:7.5:3.0:1.0:ffffffff;0.0:7.5:15.0:7.5:1.0:ffff0000"
        // Shapes encode as the grid size, then one ';'-separated entry per shape, and decoding
        // then encoding gives back the same text.
        assertEquals(enc, CrosshairCircles.decode(enc)!!.encode())
        // a thick line's distance is from its centre line, past its ends too
        assertEquals(listOf(3f, 1f, 0f), listOf(5f to 3f, 11f to 0f, 10f to 0f).map { (x, y) -> Line(0f, 0f, 10f, 0f, 2f, -1).distanceTo(x, y) })
        // fitting maps sizes 9, 20 and 64 to ONE, TWO and THREE.
        assertEquals(listOf(GridSize.ONE, GridSize.TWO, GridSize.THREE), listOf(9, 20, 64).map(GridSize::fitting))
    }

    /** starts the program in a new JVM with [mods] (fabric.mod.json ids) on the class path */
    private fun runProgram(gameDir: File, mods: List<String>, vararg actions: String): String {
        // The built classes and classpath.txt are looked up in the parent folder of the shared
        // game directory.
        val target = File(System.getProperty("game.dir")).parentFile
        // Each id becomes a temp folder holding only a minimal fabric.mod.json.
        val extra = mods.map { id ->
            Files.createTempDirectory(id).also { Files.writeString(it.resolve("fabric.mod.json"), """{"schemaVersion":1,"id":"$id"}""") }
        }
        // The actions go one per line into a file whose path is passed to the launched program.
        val actionFile = Files.createTempFile("actions", ".txt").also { Files.writeString(it, actions.joinToString("\n")) }
        // Fake mod folders come first, then the compiled classes, then the entries listed in
        // classpath.txt.
        val cp = (extra.map { it.toString() } + File(target, "classes").path + File(target, "classpath.txt").readText().trim())
        // The child runs headless with its own game.dir, started through the Knot launcher, with
        // stderr merged into stdout.
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-Djava.awt.headless=true", "-Dgame.dir=$gameDir",
            "-cp", cp.joinToString(File.pathSeparator), "net.fabricmc.loader.impl.launch.knot.Knot", actionFile.toString(),
        ).redirectErrorStream(true).start()
        // The output is read to its end before waiting, so a full pipe can't stall the child.
        val out = process.inputStream.bufferedReader().readText()
        // The child must exit within 60 seconds, or the test fails.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        return out
    }
}
