/*
 * Tests the lyrics parsers (LRC, KRC and the YAML lyricsfile), the picker that chooses among
 * candidate results, and the title helpers, all as plain functions with no game running. Each
 * parsed result first passes through valid, which asserts the shared timing rules of the model,
 * and only then are its lines and words checked. The helper words flattens a line into (text,
 * start, end) triples, so a line's whole timing is compared in one equality. The KRC case builds
 * its encrypted input with LyricsServer.krcPayload, so decryptKrc is tested as a round trip.
 * Unusable input is expected to give null from a parser, and a broken KRC container is expected to
 * throw.
 */
package org.melmevik.evergreenhud.lyrics

import lyricshosts.LyricsServer
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.melmevik.evergreenhud.client.utils.media.LyricLine
import org.melmevik.evergreenhud.client.utils.media.LyricWord
import org.melmevik.evergreenhud.client.utils.media.Lyrics
import org.melmevik.evergreenhud.client.utils.media.cleanTitle
import org.melmevik.evergreenhud.client.utils.media.decryptKrc
import org.melmevik.evergreenhud.client.utils.media.normalize
import org.melmevik.evergreenhud.client.utils.media.parseKrc
import org.melmevik.evergreenhud.client.utils.media.parseLrc
import org.melmevik.evergreenhud.client.utils.media.parseLyricsfile
import org.melmevik.evergreenhud.client.utils.media.pick
import org.melmevik.evergreenhud.client.utils.media.wantsClean
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LyricsParseTest {
    /** The model's rules: lines sorted, every line and word ends after it starts, words inside their line. */
    private fun valid(lyrics: Lyrics?): Lyrics {
        // The !! makes a parser that returned null fail right here, with a NullPointerException,
        // before any rule is checked.
        lyrics!!
        assertTrue(lyrics.lines.isNotEmpty())
        // A sorted copy equal to the original means start times never go down; equal start times
        // still pass.
        assertEquals(lyrics.lines.map { it.startMs }.sorted(), lyrics.lines.map { it.startMs })
        for (line in lyrics.lines) {
            assertTrue(line.endMs > line.startMs && line.words.isNotEmpty(), "$line")
            // A word may end exactly where its line ends, but not after it.
            for (word in line.words) assertTrue(word.endMs > word.startMs && word.endMs <= line.endMs, "$word in $line")
        }
        return lyrics
    }

    /**
     * Triples compare by value, so a single assertEquals covers text, start and end of every word.
     */
    private fun words(line: LyricLine) = line.words.map { Triple(it.text, it.startMs, it.endMs) }

    @Test
    fun `LRC lines get estimated words, enhanced LRC keeps its word times`() {
        // A tag [mm:ss.xx] becomes milliseconds: 00:00.40 is 400, 00:03.00 is 3000 and 00:09.30 is
        // 9300.
        val example = valid(parseLrc("[00:00.40]Lyrics follow along\n[00:03.00]word by word as you listen\n[00:09.30]synced to your music"))
        assertFalse(example.wordSynced)
        assertEquals(listOf(400L, 3000L, 9300L), example.lines.map { it.startMs })
        assertEquals(listOf("Lyrics follow along", "word by word as you listen", "synced to your music"), example.lines.map { it.text })
        // A plain LRC line is split into words that keep their trailing space; the last word has
        // none.
        assertEquals(listOf("Lyrics ", "follow ", "along"), example.lines[0].words.map { it.text })
        // the last line ends by estimate, not never
        assertTrue(example.lines[2].endMs < 20_000)

        val enhanced = valid(parseLrc("[00:01.00]<00:01.00>Hel <00:01.50>lo <00:02.00>\n[00:03.00]<00:03.00>next"))
        assertTrue(enhanced.wordSynced)
        // The bare <00:02.00> after "lo" carries no text, so it only ends the previous word; it
        // also sets the line end to 2000, and the trailing space of "lo" is expected to be gone.
        assertEquals(listOf(Triple("Hel ", 1000L, 1500L), Triple("lo", 1500L, 2000L)), words(enhanced.lines[0]))
        assertEquals(2000L, enhanced.lines[0].endMs)

        // repeated and unsorted tags, a blank line that ends the one before, an offset
        val repeated = valid(parseLrc("[ar:Band]\n[offset:500]\n[00:05.00][00:01.00]chorus\n[00:03.00]verse\n[00:03.50]\n"))
        // The offset of 500 is subtracted from every tag: 1000, 3000 and 5000 become 500, 2500 and
        // 4500, and the chorus appears once for each of its two tags.
        assertEquals(listOf(500L, 2500L, 4500L), repeated.lines.map { it.startMs })
        // The empty line at 3.50 s minus the offset gives 3000, which becomes the end of "verse".
        assertEquals(3000L, repeated.lines[1].endMs)

        // Null is expected for empty text, text with no tags, metadata tags only, and timed lines
        // that are all blank.
        for (bad in listOf("", "no tags here", "[ar:Band]\n[ti:Song]", "[00:01.00]   \n[00:02.00]")) assertNull(parseLrc(bad), bad)
    }

    @Test
    fun `KRC payloads decode, credit lines drop, words are absolute`() {
        // Each word tag is <offset,duration,0>, counted from the start of its line; the "Band -
        // Song" header and the credit line are there to be dropped.
        val text = "\uFEFF[ti:Song]\n[language:eyJ9]\n[0,900]<0,900,0>Band - Song\n[100,500]<0,500,0>作词：X\n" +
            "[1000,2000]<0,500,0>Hel<500,500,0>lo <1000,1000,0>you\n[4000,700]<0,300,0>月光<300,200,0> shines<500,200,0> down\n"
        // The decrypted text is expected without its leading byte-order mark.
        assertEquals(text.removePrefix("\uFEFF"), decryptKrc(LyricsServer.krcPayload(text)))
        val lyrics = valid(parseKrc(decryptKrc(LyricsServer.krcPayload(text)), "Song", "Band"))
        assertTrue(lyrics.wordSynced)
        assertEquals(2, lyrics.lines.size)
        // The line starts at 1000, so word offsets 0, 500 and 1000 give absolute starts of 1000,
        // 1500 and 2000, and each end is the start plus the duration.
        assertEquals(listOf(Triple("Hel", 1000L, 1500L), Triple("lo ", 1500L, 2000L), Triple("you", 2000L, 3000L)), words(lyrics.lines[0]))
        // The line header [1000,2000] gives an end of 1000 + 2000 = 3000.
        assertEquals(3000L, lyrics.lines[0].endMs)
        // words carrying a leading space: each space stands once
        assertEquals(listOf(Triple("月光 ", 4000L, 4300L), Triple("shines ", 4300L, 4500L), Triple("down", 4500L, 4700L)), words(lyrics.lines[1]))

        // A wrong four-byte magic is expected to throw IllegalArgumentException.
        assertThrows<IllegalArgumentException> { decryptKrc("krx1abcdef".toByteArray()) }
        // The right magic followed by bytes that do not decrypt may throw any exception.
        assertThrows<Exception> { decryptKrc("krc1".toByteArray() + ByteArray(20) { it.toByte() }) }
        assertNull(parseKrc("", "Song", "Band"))
        // The only timed line here is the title header, which gets dropped, so with the untimed
        // stray line nothing is left.
        assertNull(parseKrc("[ti:Song]\nnot a line\n[0,900]<0,900,0>Band - Song", "Song", "Band"))
    }

    @Test
    fun `lyricsfiles parse with and without word times`() {
        val file = """
            title: Song   # comment
            lines:
            - start: 1000
              text: 'It''s here  now'
              words:
                - start: 1000
                  text: It's
                - start: 1400
                  end: 1900
                  text: "here"
                - start: 2000
                  end: 2600
                  text: now
            - start: 4000
              end: 5000
              text: "second line"
              words:
                - start: 4000
                  text: second
                - start: 4500
                  text: line
        """.trimIndent()
        // This file uses a trailing comment, a doubled single quote for an apostrophe, and words
        // with no end.
        val lyrics = valid(parseLyricsfile(file))
        assertTrue(lyrics.wordSynced)
        // the spaces come back from the line's text
        assertEquals(listOf(Triple("It's ", 1000L, 1400L), Triple("here  ", 1400L, 1900L), Triple("now", 2000L, 2600L)), words(lyrics.lines[0]))
        assertEquals("It's here  now", lyrics.lines[0].text)
        // An explicit end of 5000 on the line is kept.
        assertEquals(5000L, lyrics.lines[1].endMs)

        val lines = valid(parseLyricsfile("lines:\n  - start: 2000\n    text: only a line\n  - start: 1000\n    text: first"))
        assertFalse(lines.wordSynced)
        assertEquals(listOf("first", "only a line"), lines.lines.map { it.text })
        // The lines are sorted by start, and a line with no end runs until the next one starts, so
        // "first" ends at 2000.
        assertEquals(2000L, lines.lines[0].endMs)

        // Each of these gives null: empty text, no lines key, lines that are not a list, a start
        // that is not a number, and an unclosed quote.
        for (bad in listOf("", "title: x", "lines: 5", "lines:\n  - start: soon\n    text: x", "lines:\n  - text: \"open")) {
            assertNull(parseLyricsfile(bad), bad)
        }
    }

    @Test
    fun `picking prefers, then word timing, and downloads no more than the limit`() {
        fun lyrics(text: String, synced: Boolean) = Lyrics(listOf(LyricLine(0, 1000, listOf(LyricWord(text, 0, 1000)))), synced)
        val plain = lyrics("plain", false)
        val synced = lyrics("synced", true)
        val rude = lyrics("what the fuck", false)
        val rudeSynced = lyrics("holy shit", true)
        val explicit: (Lyrics) -> Boolean = { it.explicit }
        // The null is skipped; the predicate outranks word timing, so rude beats synced.
        assertEquals(rude, sequenceOf(null, plain, synced, rude).pick(explicit))
        // With no candidate meeting the predicate, the word-synced one wins.
        assertEquals(synced, sequenceOf(plain, synced).pick(explicit))
        var seen = 0
        val lazy = sequenceOf(plain, rudeSynced, synced, synced, synced).onEach { seen++ }
        assertEquals(rudeSynced, lazy.pick(explicit))
        // rudeSynced meets the predicate and is word-synced, so the picker stops pulling after two
        // items.
        assertEquals(2, seen)
        // With limit 3, the fourth item, rude, is never looked at.
        assertEquals(plain, sequenceOf(plain, plain, plain, rude).pick(explicit, limit = 3))
        assertNull(sequenceOf<Lyrics?>(null, null).pick(explicit))
        assertFalse(plain.explicit)
    }

    @Test
    fun `titles clean up and name clean versions`() {
        assertEquals("Band - Song", cleanTitle("Band - Song (Official Music Video) [HD]"))
        assertEquals("Song", cleanTitle("Song - Remastered 2011"))
        assertEquals("Song (Live)", cleanTitle("Song (Live) | Official Video"))
        // When cleaning would remove everything, the trimmed original title is kept.
        assertEquals("(Official Video)", cleanTitle(" (Official Video) "))
        assertTrue(wantsClean("Song (Clean)") && wantsClean("Song [Radio Edit]") && wantsClean("Song - Clean Version"))
        // A bare "Clean", or a name that merely begins with Clean, does not mark a clean version.
        assertFalse(wantsClean("Clean") || wantsClean("Clean Bandit - Song"))
        // Accents and punctuation are stripped, spaces and dashes removed, and the result
        // lowercased.
        assertEquals("sonidobeyonce", normalize("Sónido – Beyoncé!"))
    }
}
