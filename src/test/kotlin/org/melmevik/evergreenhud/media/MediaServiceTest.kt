/*
 * Runs the Linux media code against a real dbus-daemon and mpv, both started by the media-player
 * stub script. The tests cover the raw D-Bus client, finding and commanding a player through
 * LinuxMedia and the host's media actions, turning MPRIS property maps into MediaInfo, choosing
 * the active player, and shrinking cover art for blurring. The companion starts the bus before all
 * tests and stops it after them. Only the discovery test starts a player, and it stops that player
 * in a finally block. MediaService.sources is global state and is reset to empty after it is
 * changed.
 */
package org.melmevik.evergreenhud.media

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.melmevik.GameHost
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.evergreenhud.client.utils.media.DBusConnection
import org.melmevik.evergreenhud.client.utils.media.DBusException
import org.melmevik.evergreenhud.client.utils.media.LinuxMedia
import org.melmevik.evergreenhud.client.utils.media.MediaInfo
import org.melmevik.evergreenhud.client.utils.media.MediaService
import org.melmevik.evergreenhud.client.utils.media.blurFactor
import org.melmevik.evergreenhud.client.utils.media.blurSource
import org.melmevik.evergreenhud.client.utils.media.pickActive

/** Runs against the real dbus-daemon and mpv with mpv-mpris, on the bus the pom names for tests. */
class MediaServiceTest {
    companion object {
        /**
         * The parent of the bus socket path is the folder handed to the script; cover art paths
         * are resolved under it, and a missing DBUS_SESSION_BUS_ADDRESS throws here.
         */
        private val dir = File(System.getenv("DBUS_SESSION_BUS_ADDRESS").removePrefix("unix:path=")).parentFile

        fun player(what: String) {
            // Error output is merged into standard output so that a failure message shows
            // everything the script printed.
            val p = ProcessBuilder("stubs/media-player/media-player", what, dir.path).redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            // readText blocks until the script closes its output; after that, a timeout or a
            // non-zero exit fails with the captured text.
            check(p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0) { "media-player $what: $out" }
        }

        @JvmStatic @BeforeAll fun bus() = player("bus")

        @JvmStatic @AfterAll fun stop() = player("stop")

        private const val BUS = "org.freedesktop.DBus"
        private const val BUS_PATH = "/org/freedesktop/DBus"
    }

    @Test
    fun `the D-Bus client calls the bus and gets its replies and errors`() {
        DBusConnection.session().use { bus ->
            assertContains(bus.call(BUS, BUS_PATH, BUS, "ListNames")[0] as List<*>, BUS)
            assertEquals(listOf(BUS), bus.call(BUS, BUS_PATH, BUS, "GetNameOwner", BUS))
            // A name with no owner comes back as a DBusException carrying the D-Bus error name.
            val e = assertFailsWith<DBusException> { bus.call(BUS, BUS_PATH, BUS, "GetNameOwner", "org.mpris.MediaPlayer2.none") }
            assertContains(e.message!!, "org.freedesktop.DBus.Error.NameHasNoOwner")
        }
    }

    @Test
    fun `a player that starts is found, shown with its art, and obeys commands`() {
        try {
            // No player is running yet, so poll is expected to return null.
            assertNull(LinuxMedia.poll())
            player("play")
            // found through NameOwnerChanged (the 30 s relisting is not due yet); while mpv loads
            // the file it shows the file name and no length
            val end = System.currentTimeMillis() + 10_000
            var info = LinuxMedia.poll()
            // The loop polls every 100 ms for up to 10 s until a length appears; a null or zero
            // length means mpv is still loading.
            while ((info?.lengthMs ?: 0) == 0L && System.currentTimeMillis() < end) info = LinuxMedia.poll().also { Thread.sleep(100) }
            val found = info!!
            assertEquals(
                listOf("org.mpris.MediaPlayer2.mpv", "Sóng – Title 0", "Band", "file://${dir.canonicalPath}/one/cover.png", "60000"),
                listOf(found.player, found.title, found.artist, found.artUrl, found.lengthMs.toString()),
            )
            assertTrue(found.playing && found.canPrevious && found.canNext && found.canToggle)
            LinuxMedia.close()

            val first = GameHost.act("media")
            assertContains(first, "\"Sóng – Title 0\" by \"Band\", playing")
            assertContains(first, "art 50x30 from file://${dir.canonicalPath}/one/cover.png, accent ffff0000, average ff9d1e1e, blur source 50x30")
            assertContains(GameHost.act("mediacmd toggle"), "\"Sóng – Title 0\" by \"Band\", paused")
            // a grey cover: no colour wins, so the plain average is lifted to 170
            assertContains(GameHost.act("mediacmd next"), "\"Second Song\" by \"Other\", paused 0/60 s, controls prev toggle next\n" +
                "art 40x20 from file://${dir.canonicalPath}/two/cover.png, accent ffaaaaaa, average ff5a5a5a, blur source 40x20")
            assertContains(GameHost.act("mediacmd prev"), "\"Sóng – Title 0\"")
        } finally {
            // The player is stopped even when an assertion fails, so the other tests start without
            // it.
            player("stop-player")
        }
    }

    @Test
    fun `MPRIS properties become a MediaInfo`() {
        val info = LinuxMedia.parse("org.mpris.MediaPlayer2.vlc", mapOf(
            "Metadata" to mapOf("xesam:artist" to "Solo", "mpris:length" to "5000000", "mpris:artUrl" to ""),
            "PlaybackStatus" to "Paused", "Position" to 2_000_000L, "CanGoNext" to true,
        ))!!
        // The position of 2,000,000 µs becomes 2000 ms, the string length "5000000" becomes 5000
        // ms, and the empty art URL becomes null. The missing title gives "vlc", and sampledAtMs
        // is copied so it is left out of the comparison.
        assertEquals(MediaInfo("org.mpris.MediaPlayer2.vlc", "vlc", "Solo", null, false, 2000, 5000, false, true, true, sampledAtMs = info.sampledAtMs), info)
        // A list of artists is joined with ", ".
        assertEquals("A, B", LinuxMedia.parse("p", mapOf("Metadata" to mapOf("xesam:artist" to listOf("A", "B"))))!!.artist)
        // An empty title for player "p" gives null, and so does a map with no properties.
        assertNull(LinuxMedia.parse("p", mapOf("Metadata" to mapOf("xesam:title" to ""), "PlaybackStatus" to "Playing")))
        assertNull(LinuxMedia.parse("p", emptyMap<String, Any>()))
    }

    @Test
    fun `the active player is the playing one, then the last active, then the first, among chosen sources`() {
        fun info(player: String, playing: Boolean) = MediaInfo(player, "t", "a", null, playing, 10_000, 12_000, true, true, true, sampledAtMs = 0)
        val a = info("org.mpris.MediaPlayer2.a", false)
        val b = info("org.mpris.MediaPlayer2.b", false)
        val c = info("org.mpris.MediaPlayer2.c", true)
        // The playing player c wins over b, the one last active.
        assertEquals(c, listOf(a, b, c).pickActive("org.mpris.MediaPlayer2.b"))
        // With nothing playing, the last active player b wins.
        assertEquals(b, listOf(a, b).pickActive("org.mpris.MediaPlayer2.b"))
        // When the last active player is gone, the first in the list wins.
        assertEquals(a, listOf(a, b).pickActive("org.mpris.MediaPlayer2.gone"))
        assertNull(emptyList<MediaInfo>().pickActive(null))
        try {
            MediaService.sources = listOf("B")
            // Sources "B" keeps only player b, so b wins although c is playing.
            assertEquals(b, listOf(a, b, c).pickActive(null))
            // None of a and c matches the sources, so null is returned even though a was last
            // active.
            assertNull(listOf(a, c).pickActive("org.mpris.MediaPlayer2.a"))
        } finally {
            MediaService.sources = emptyList()
        }
        // a playing position runs on from its sample, up to the length; a paused one stays
        assertEquals(listOf(12_000L, 10_000L), listOf(c.positionAt(2_500), a.positionAt(2_500)))
    }

    @Test
    fun `the blur source shrinks art to at most 128 px a side, premultiplied`() {
        // A 1000x2 RGBA bitmap where every colour byte is 255 and every alpha is 127.
        val wide = PolyBitmap(1000, 2, ByteArray(1000 * 2 * 4) { if (it % 4 == 3) 127 else -1 })
        // 1000 / 128 is about 7.8, so the factor 8 is the first whole step that gives 125 px,
        // within 128.
        assertEquals(8, blurFactor(wide))
        val grid = blurSource(wide)
        assertEquals(listOf(125, 1), listOf(grid.width, grid.height))
        // Premultiplied, each channel is 255 × 127 / 255 = 127, the same as the alpha.
        assertEquals(listOf(127f, 127f, 127f, 127f), grid.pixels.take(4).map { Math.round(it).toFloat() })
        // A width of 128 already fits, so the art is not reduced.
        assertEquals(1, blurFactor(PolyBitmap(128, 3, ByteArray(128 * 3 * 4))))
    }
}
