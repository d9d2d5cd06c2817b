package org.melmevik.evergreenhud.lyrics

import org.junit.jupiter.api.Test
import org.melmevik.GameHost
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class LyricsLookupTest {
    private fun lookup(providers: String, track: String): List<String> {
        GameHost.act("lyricsproviders $providers")
        return GameHost.act("lyrics $track").lines()
    }

    @Test
    fun `each provider answers from the loopback hosts, and the best-matching pair scores`() {
        assertContains(GameHost.act("lyricsserver stubs/lyrics"), "(4 files)")

        // The dashed split ("Song", "Band") outscores the channel's own upload; one result is usable,
        // so no title-only search follows.
        val lrclib = lookup("lrclib.net", "Band - Song (Official Video) | Some Channel | 200")
        assertEquals("lyrics from lrclib.net, wordSynced false, explicit false, 3 lines", lrclib[0])
        assertTrue(lrclib[1].startsWith("  1000-4500 Hello from the other line | [1000-"), lrclib[1])
        assertEquals(4, lrclib.count { it.startsWith("  asked lrclib.net/api/search?") })

        val lrcRed = lookup("lrc.red", "Morning Light | Duo | 181")
        assertEquals("lyrics from lrc.red, wordSynced true, explicit false, 2 lines", lrcRed[0])
        assertContains(lrcRed, "  asked lrc.red/s/USXYZ2400001.lyricsfile.yaml")

        // the KRC's "Singer - Night Drive" and credit lines are dropped
        val kugou = lookup("KuGou", "Night Drive | Singer | 195")
        assertEquals("lyrics from KuGou, wordSynced true, explicit false, 2 lines", kugou[0])
        assertEquals("  12000-15000 City lights passing by | [12000-12600 City] [12600-13300 lights] [13300-14200 passing] [14200-15000 by]", kugou[1])
        assertContains(kugou[3], "keyword=Singer+-+Night+Drive&duration=195000")

        // too far off in length for every provider
        val none = lookup("lrclib.net, lrc.red, KuGou", "Night Drive | Singer | 100")
        assertEquals("no lyrics within 5 s", none[0])
    }
}
