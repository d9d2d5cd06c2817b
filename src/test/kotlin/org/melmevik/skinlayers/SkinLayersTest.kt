package org.melmevik.skinlayers

import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.melmevik.GameHost

/** The skin layers jobs run from the program's start: settings, players, first-person arms, skulls. */
class SkinLayersTest {
    private val defaults = listOf("enableHat" to "true", "enableJacket" to "true", "enableSkulls" to "true", "enableSkullsItems" to "true")

    /** a 64x64 skin (or 64x32): two thirds of the hat, a translucent half jacket, a striped right sleeve, no left sleeve */
    private fun skin(name: String, height: Int = 64, mark: Int = 0): String {
        val image = BufferedImage(64, height, BufferedImage.TYPE_INT_ARGB)
        for (x in 0 until 64) for (y in 0 until height) {
            val argb = when {
                x >= 32 && y < 16 -> if ((x + y) % 3 != 0) 0xFF2040C0 else 0
                x in 16 until 40 && y in 32 until 48 -> if (y >= 40) 0x80C02020 else 0
                x in 40 until 56 && y in 32 until 48 -> if (x % 2 == 1) 0xFF20C020 else 0
                x >= 48 && y >= 48 -> 0
                x < 16 && y >= 32 -> if (y % 4 == 0) 0xFF808080 else 0
                else -> 0xFFD0A080
            }
            image.setRGB(x, y, argb.toInt())
        }
        image.setRGB(0, 20, mark or 0xFF000000.toInt())
        val file = Path.of("target/test-game/skins/$name.png")
        Files.createDirectories(file.parent)
        ImageIO.write(image, "png", file.toFile())
        return file.toString()
    }

    /** part name to what was drawn for it */
    private fun parts(action: String): Map<String, String> = GameHost.act(action).lines().filter { it.startsWith("  ") }
        .associate { it.trim().substringBefore(": ") to it.substringAfter(": ") }

    private fun replaced(action: String) = parts(action).filterValues { it.startsWith("replaced") }.keys

    @BeforeEach
    @AfterEach
    fun restore() = defaults.forEach { (key, value) -> GameHost.act("config skinlayers $key $value") }

    @Test
    fun `a player's present layers are drawn as meshes, with the toggles and the mob head rule`() {
        val skin = skin("layers")
        val wide = parts("player $skin wide 5")
        assertEquals(setOf("hat", "jacket", "rightSleeve", "leftPants", "rightPants"), wide.filterValues { it.startsWith("replaced") }.keys)
        assertEquals("vanilla, 6 quads", wide["leftSleeve"]) // the empty layer keeps the vanilla overlay
        assertEquals("vanilla, 6 quads", wide["head"])
        assertContains(wide["hat"]!!, "scale 1.18 1.18 1.18")
        assertContains(wide["jacket"]!!, "scale 1.05 1.035 1.15")
        // slim arms are three texels wide: fewer quads than the wide sleeve
        assertTrue(parts("player $skin slim 5")["rightSleeve"]!! != wide["rightSleeve"])

        assertEquals(emptySet(), replaced("player $skin wide 15")) // past the LOD distance of 14
        assertEquals(emptySet(), replaced("player ${skin("old", 32)} wide 5")) // not 64x64
        assertTrue("hat" !in replaced("player $skin wide 5 helmet 0")) // a mob head hides the hat layer
        assertTrue("hat" in replaced("player $skin wide 5 helmet 3")) // a player head does not

        assertEquals("enableJacket = false (saved)\n", GameHost.act("config skinlayers enableJacket false"))
        assertEquals(setOf("hat", "rightSleeve", "leftPants", "rightPants"), replaced("player $skin wide 5"))
    }

    @Test
    fun `the settings are listed, set, checked and saved to skinlayers json`() {
        val listed = GameHost.act("config skinlayers")
        assertEquals(19, listed.lines().count { it.isNotBlank() })
        assertContains(listed, "  renderDistanceLOD = 14")
        GameHost.act("config skinlayers enableHat false")
        val file = Files.readString(Path.of("target/test-game/config/skinlayers.json"))
        assertContains(file, "\"enableHat\": false")
        assertTrue("hat" !in replaced("player ${skin("layers")} wide 5"))
        assertContains(GameHost.act("config skinlayers baseVoxelSize 0"), "baseVoxelSize = 1.15 (rejected 0)")
        // a toggle takes no number: refused, and the file loads as it was
        assertContains(GameHost.act("config skinlayers enableHat 7"), "enableHat refused 7")
        assertEquals(file, Files.readString(Path.of("target/test-game/config/skinlayers.json")))
        assertContains(GameHost.act("config skinlayers"), "  enableHat = false")
        assertEquals("no option bogus\n", GameHost.act("config skinlayers bogus 1"))
    }

    @Test
    fun `first-person arms use the first-person scaling at any distance`() {
        val arms = parts("arms ${skin("layers")} wide 40")
        assertEquals(listOf("rightArm", "rightSleeve", "leftArm", "leftSleeve"), arms.keys.toList())
        assertContains(arms["rightSleeve"]!!, "scale 1.1 1.035 1.1")
        assertEquals("vanilla, 6 quads", arms["leftSleeve"])
        // the third-person draw after it is back to the base scaling
        assertContains(parts("player ${skin("layers")} wide 5")["rightSleeve"]!!, "scale 1.15 1.035 1.15")
    }

    @Test
    fun `player skulls get a hat mesh, with a separate toggle for skulls drawn as items`() {
        val skin = skin("layers")
        assertEquals(setOf("hat"), replaced("skull $skin"))
        assertContains(parts("skull $skin")["hat"]!!, "scale 1.1 1.1 1.1")
        assertEquals(setOf("hat"), replaced("skullitem $skin"))
        assertEquals(listOf("head"), parts("skull $skin 0").keys.toList()) // a skeleton skull has no hat
        assertEquals(emptySet(), replaced("skull none")) // no owner
        GameHost.act("config skinlayers enableSkullsItems false")
        assertEquals(emptySet(), replaced("skullitem $skin"))
        assertEquals(setOf("hat"), replaced("skull $skin"))
        GameHost.act("config skinlayers enableSkulls false")
        assertEquals(emptySet(), replaced("skull $skin"))
    }

    @Test
    fun `meshes are built once per skin and arm model and freed when the cache drops them`() {
        val skin = skin("layers")
        GameHost.act("player $skin wide 5")
        assertEquals(parts("player $skin wide 5"), parts("player $skin wide 5")) // the same display lists again
        assertNotEquals(parts("player $skin wide 5")["hat"], parts("player $skin slim 5")["hat"]) // apart per arm model
        // 65 more skins: the least recently used meshes are dropped and their display lists freed
        val out = (1..65).joinToString("") { GameHost.act("player ${skin("many$it", mark = it)} wide 5") }
        assertContains(out, "freed display lists")
    }
}
