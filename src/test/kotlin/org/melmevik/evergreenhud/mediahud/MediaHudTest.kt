package org.melmevik.evergreenhud.mediahud

import java.io.File
import javax.imageio.ImageIO
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.melmevik.GameHost
import org.melmevik.evergreenhud.client.hud.media.adjustColor
import org.melmevik.evergreenhud.client.hud.media.stepPosition
import org.melmevik.evergreenhud.media.MediaServiceTest

/** The media HUD placed in the started program, against the real dbus-daemon and mpv. */
class MediaHudTest {
    companion object {
        @JvmStatic @BeforeAll fun bus() = MediaServiceTest.player("bus")

        @JvmStatic @AfterAll fun stop() = MediaServiceTest.player("stop")

        private fun until(action: String, text: String): String {
            val end = System.currentTimeMillis() + 15_000
            while (true) {
                val out = GameHost.act(action)
                if (text in out || System.currentTimeMillis() > end) return out
                Thread.sleep(200)
            }
        }

        /** the frame's pixel at (x, y) on the scaled screen (the PNG is at GUI scale 2) */
        private fun frame(): (Int, Int) -> Int {
            val file = File("target/media-hud.png")
            assertContains(GameHost.act("hud $file"), " media;")
            val image = ImageIO.read(file)
            return { x, y -> image.getRGB(x * 2, y * 2) and 0xFFFFFF }
        }
    }

    @Test
    fun `a placed media HUD shows the track, its buttons and keybind command the player, and it hides without one`() {
        try {
            MediaServiceTest.player("play")
            assertContains(until("media 3000", "art 50x30"), "\"Sóng – Title 0\" by \"Band\", playing")
            GameHost.act("place media_player 200 10")
            GameHost.act("hud target/media-hud.png")
            // the art (red left half), and the accent-coloured play/pause button showing the pause bars' gap
            var px = frame()
            assertEquals(listOf(0xFF0000, 0xFF0000), listOf(px(214, 30), px(290, 47)))
            assertContains(GameHost.act("hudclick 290 47"), "media:media_toggle")
            assertContains(until("media 500", "paused"), "\"Sóng – Title 0\" by \"Band\", paused")
            Thread.sleep(300)
            px = frame()
            assertTrue(px(290, 47) != 0xFF0000, "the play triangle covers the middle")
            assertContains(GameHost.act("hudclick 314 47"), "media:media_next")
            assertContains(until("media 500", "Second Song"), "\"Second Song\" by \"Other\"")
            GameHost.act("hudkey media playPauseKey")
            assertContains(until("media 500", "playing"), "\"Second Song\" by \"Other\", playing")
            assertContains(GameHost.act("config hud:media sources nothing"), "sources = nothing")
            assertContains(until("hud target/media-hud.png", "media(hidden)"), "media(hidden)")
            GameHost.act("config hud:media sources mpv")
            assertContains(until("hud target/media-hud.png", " media;"), " media;")
            // only in GUIs: hidden in play, shown (popping in) while a screen is open
            GameHost.act("gui close")
            GameHost.act("config hud:media onlyInGuis true")
            assertContains(until("hud target/media-hud.png", "media(hidden)"), "media(hidden)")
            GameHost.act("gui open")
            assertContains(until("hud target/media-hud.png", " media;"), " media;")
            GameHost.act("gui close")
            GameHost.act("config hud:media onlyInGuis false")
            MediaServiceTest.player("stop-player")
            assertContains(until("hud target/media-hud.png", "media(hidden)"), "media(hidden)")
            GameHost.act("editing on")
            // the example card, with the note in place of art
            assertContains(GameHost.act("hud target/media-hud.png"), " media;")
            // a copy's static size is its own: the next copy placed keeps the kind's
            GameHost.act("config hud:media hidden true")
            GameHost.act("config hud:media staticW 150")
            GameHost.act("place media_player 10 150")
            assertContains(GameHost.act("config hud:media"), "hud:media staticW = 0.0")
        } finally {
            GameHost.act("editing off")
            GameHost.act("config hud:media sources mpv")
            GameHost.act("config hud:media hidden true")
        }
    }

    @Test
    fun `a placed lyrics HUD highlights the line at the player's position and moves on, and shows its example while editing`() {
        val lines = listOf("First words of the song", "Then a second line comes", "And a third one after", "Four lines in all here", "Five is where it stops")
        val folder = File("target/media-lyrics").apply { mkdirs() }
        File(folder, "Other - Second Song.lrc").writeText("[ti:Second Song]\n[ar:Other]\n[length:1:00]\n" +
            lines.withIndex().joinToString("") { (i, line) -> "[00:%02d.50]$line\n".format(i * 4) })
        // the line whose words the last frame drew in the sung colour (full white)
        fun sungLine(): Int {
            GameHost.act("hudtexts")
            GameHost.act("hud target/lyrics-hud.png")
            val sung = GameHost.act("hudtexts").split(", ", "[").filter { it.endsWith(" #ffffffff") }.map { it.substringBefore(" #") }
            return lines.indexOfFirst { line -> sung.any { it.length > 1 && it in line.split(" ") } }
        }
        try {
            assertContains(GameHost.act("lyricsserver target/media-lyrics"), "(1 files)")
            MediaServiceTest.player("play")
            until("media 3000", "art 50x30")
            assertContains(GameHost.act("mediacmd next"), "\"Second Song\" by \"Other\", playing")
            GameHost.act("place lyrics 200 90")
            assertContains(until("hud target/lyrics-hud.png", "lyrics;"), "lyrics;")
            var first = sungLine()
            val end = System.currentTimeMillis() + 5_000
            while (first < 0 && System.currentTimeMillis() < end) first = sungLine()
            // the next line starts 4 s later: wait for it (bounded)
            var second = sungLine()
            val later = System.currentTimeMillis() + 12_000
            while (second <= first && System.currentTimeMillis() < later) second = sungLine().also { Thread.sleep(250) }
            assertTrue(first >= 0 && second > first, "sung line $first, then $second")
            // the Providers option reaches the lookups: KuGou alone has no lyrics of the track
            assertContains(GameHost.act("config hud:lyrics providers KuGou"), "providers = [KuGou]")
            assertContains(until("hud target/lyrics-hud.png", "lyrics(hidden)"), "lyrics(hidden)")
            GameHost.act("editing on")
            GameHost.act("hudtexts")
            GameHost.act("hud target/lyrics-hud.png")
            // its middle line, "word by word as you listen", shows whatever line is current
            val example = GameHost.act("hudtexts")
            assertTrue(listOf("word #", "by #", "you #").any { it in example }, example)
        } finally {
            GameHost.act("editing off")
            GameHost.act("config hud:lyrics hidden true")
            MediaServiceTest.player("stop-player")
        }
    }

    @Test
    fun `the position steps and album colours`() {
        // 180 s: steps of 90 ms within the second; no length: whole seconds
        assertEquals(listOf(12_270L, 12_000L, 5_000L), listOf(stepPosition(12_345, 180_000), stepPosition(12_345, 0), stepPosition(6_000, 5_000)))
        val red = 0x80FF0000.toInt()
        assertEquals(red, adjustColor(red, 1f, 0f))
        assertEquals(listOf(0x807F7F7F.toInt(), 0x80FFFFFF.toInt(), 0x80000000.toInt()), listOf(adjustColor(red, 0f, 0f), adjustColor(red, 1f, 1f), adjustColor(red, 1f, -1f)))
    }
}
