/*
 * Drives the chat tweaks through host actions (chat, chatclear, config, chatlog) and checks the
 * printed chat log, and also calls ChatUtils, Spacing, ChatHistory and CompactChat directly. Each
 * game-level test starts with reset, which clears the chat and sends every listed setting, so
 * values left by an earlier test do not carry over.
 */
package org.melmevik.chattweaks

import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.Font
import net.minecraft.unmapped.C_46155730
import net.minecraft.unmapped.C_69136080
import org.junit.jupiter.api.Test
import org.melmevik.GameHost
import org.melmevik.chattweaks.config.ChatTweaksConfig
import org.melmevik.chattweaks.features.ChatHistory
import org.melmevik.chattweaks.features.CompactChat
import org.melmevik.chattweaks.util.ChatUtils
import org.melmevik.chattweaks.util.Spacing

class ChatTweaksTest {
    /** Clears the chat and sets the chat tweaks' settings (the rest at their defaults). */
    private fun reset(vararg settings: Pair<String, Any>) {
        GameHost.act("chatclear")
        // The settings passed in override the defaults, because a map plus replaces entries with
        // the same key: reset("timestamps" to true) sends every default but with timestamps on.
        val all = mapOf<String, Any>(
            "modEnabled" to true, "removeBlankMessages" to true, "timestamps" to false, "timestampsStyle" to 0,
            "onlyNewTimestamps" to false, "compactChat" to true, "compactChatTime" to 60,
            "consecutiveCompactChat" to false, "increaseChatHistoryLimit" to 1000,
            "timestampsColor" to "#aaaaaa", "compactChatColor" to "#aaaaaa",
        ) + settings
        // Each setting goes as its own config action, in the map's insertion order.
        all.forEach { (k, v) -> GameHost.act("config chattweaks $k $v") }
    }

    private fun log() = GameHost.act("chatlog")

    @Test
    fun `through the applied mixins, repeats stack with a count and blank messages are dropped`() {
        reset()
        GameHost.act("chat hello")
        // The second identical message stacks onto the first, so the chat still holds one message
        // and one line, with a gray " (2)" appended.
        assertEquals("received \"hello\": messages 1, lines 1\n", GameHost.act("chat hello"))
        assertTrue(log().contains("messages 1\n  0 \"hello (2)\"\n      \"hello\"\n      \" (2)\" colour GRAY\nlines 1\n  0 \"hello (2)\" width 44, parent message 0\n"))
        GameHost.act("chat hello")
        assertTrue(log().contains("  0 \"hello (3)\""))
        // The three \s arrive as three spaces, and the blank message is dropped without changing
        // either count.
        assertEquals("dropped \"   \": messages 1, lines 1\n", GameHost.act("chat \\s\\s\\s"))
        // consecutive only: a message in between starts a new stack
        reset("consecutiveCompactChat" to true)
        listOf("a1", "b2", "a1").forEach { GameHost.act("chat $it") }
        assertTrue(log().startsWith("messages 3\n"))
    }

    @Test
    fun `inline timestamps, only new ones, and hover timestamps`() {
        var out: String
        // Repeats the whole run when the minute changed during it, so every stamp in the log comes
        // from one minute.
        do {
            val time = ChatUtils.getCurrentTime()
            reset("timestamps" to true, "onlyNewTimestamps" to true)
            // the repeat stacked over the copy that showed the stamp shows it itself
            GameHost.act("chat one")
            GameHost.act("chat one")
            GameHost.act("chat two")
            out = log()
        } while (time != ChatUtils.getCurrentTime())
        val stamp = Regex("\"(\\[\\d\\d:\\d\\d\\] )\" colour GRAY").find(out)!!.groupValues[1]
        assertTrue(out.contains("  1 \"${stamp}one (2)\""), out)
        // A message that shows no new stamp is padded with a blank prefix whose rendered width
        // equals the stamp's, so its text lines up with the stamped lines.
        val blank = Regex("  0 \"( *\u00a7l *\u00a7r)two\"").find(out)!!.groupValues[1]
        assertEquals(Font().m_09235706(stamp), Font().m_09235706(blank))
        reset("timestamps" to true, "timestampsStyle" to 1)
        GameHost.act("chat three")
        assertTrue(Regex("\"three\" hover SHOW_TEXT \"Sent at \\d\\d:\\d\\d\"").containsMatchIn(log()))
    }

    @Test
    fun `the history limit replaces both caps, and the mod off restores the game`() {
        reset("compactChat" to false, "increaseChatHistoryLimit" to 150)
        // the slider's range is 100..10000
        assertEquals("increaseChatHistoryLimit refused 60\n", GameHost.act("config chattweaks increaseChatHistoryLimit 60"))
        repeat(120) { GameHost.act("chat m$it") }
        // With compacting off and a limit of 150, all 120 messages and lines are kept.
        assertTrue(log().let { it.startsWith("messages 120\n") && it.contains("\nlines 120\n") })
        // With the mod off, the game's own cap of 100 applies, blank messages are received instead
        // of dropped, and nothing stacks: the resent m1 is pushed to index 1 by the blank message
        // after it.
        reset("modEnabled" to false)
        repeat(120) { GameHost.act("chat m$it") }
        GameHost.act("chat m1")
        assertEquals("received \"  \": messages 100, lines 100\n", GameHost.act("chat \\s\\s"))
        assertTrue(log().contains("  1 \"m1\"\n"))
        // Restores the defaults for the tests that follow.
        reset()
    }

    @Test
    fun `text rules`() {
        listOf("", "   ", "\u00a7a \u00a7r", "\t").forEach { assertTrue(ChatUtils.isBlank(it), it) }
        listOf("a", " \u00a7a. ").forEach { assertTrue(!ChatUtils.isBlank(it), it) }
        listOf("-----", " === === ", "\u00a7e\u25ac\u25ac\u25ac\u25ac\u25ac").forEach { assertTrue(ChatUtils.isDivider(it), it) }
        // Three dashes, a run with a letter before it, and the empty string are not dividers.
        listOf("---", "a-----", "").forEach { assertTrue(!ChatUtils.isDivider(it), it) }
        val text = C_69136080("x")
        assertTrue(ChatUtils.isScreenshot(text, "Saved screenshot as 2024-01-01_10.00.00.png"))
        assertTrue(!ChatUtils.isScreenshot(text, "Saved the game"))
        assertEquals("hi there", ChatUtils.compactKey(text, " \u00a7ahi \u00a7rthere "))
        assertEquals("", ChatUtils.compactKey(text, "\u00a7c "))
        listOf(2, 3, 17, 1000).forEach { assertEquals(it, ChatUtils.extractCount("msg" + ChatUtils.formatCount(it))) }
        // A count that is not a number, comes first, or does not fit reads as 1.
        listOf("msg", "msg (x)", "(4) msg", "msg (99999999999)").forEach { assertEquals(1, ChatUtils.extractCount(it), it) }
        assertEquals("[12:34]", ChatUtils.formatTimestamp("12:34"))
        assertTrue(Regex("\\d\\d:\\d\\d").matches(ChatUtils.getCurrentTime()))
        assertEquals(ChatFormatting.GRAY, ChatUtils.nearestFormatting(0xA0B0A8))
        // Pure red maps to DARK_RED, while a lighter red such as 0xF05050 maps to RED.
        assertEquals(ChatFormatting.DARK_RED, ChatUtils.nearestFormatting(0xFF0000))
        assertEquals(ChatFormatting.RED, ChatUtils.nearestFormatting(0xF05050))
        val font = Font()
        for (w in 0..60) {
            val space = Spacing.of(w).m_30058393()
            // The exact width is checked for every w from 0 to 60 except 1, 2, 3, 6, 7 and 11;
            // strip removes the spacing prefix for every width.
            if (w !in setOf(1, 2, 3, 6, 7, 11)) assertEquals(w, font.m_09235706(space), "width $w")
            assertEquals("a b", Spacing.strip(space + "a b"))
        }
    }

    @Test
    fun `settings are saved and read back, and chat history never keeps fewer messages than the game`() {
        reset("compactChatTime" to 30, "timestampsColor" to "#ff5555")
        // A fresh config reads back the saved values, and the colour comes back as ARGB with full
        // alpha.
        ChatTweaksConfig().run { assertEquals(30, compactChatTime); assertEquals(0xFFFF5555.toInt(), timestampsColor.rgb) }
        reset()
        val saved = ChatTweaks.config
        try {
            ChatTweaks.config = ChatTweaksConfig().apply { increaseChatHistoryLimit = 50 }
            ChatHistory.init()
            // init raises a limit below 100 to 100 but keeps 150.
            assertEquals(100, ChatTweaks.config.increaseChatHistoryLimit)
            ChatTweaks.config.increaseChatHistoryLimit = 150
            ChatHistory.init()
            assertEquals(150, ChatTweaks.config.increaseChatHistoryLimit)
        } finally {
            // Puts the shared config back so other tests see the one the game uses.
            ChatTweaks.config = saved
        }
    }

    @Test
    fun `compact chat remembers the line added under a key within the window`() {
        val first = C_69136080("hi")
        val line = C_46155730(0, first, 0)
        val messages = mutableListOf(line)
        assertNull(CompactChat.touch("k", 1_000, 60_000))
        CompactChat.expect("k", C_69136080("other"))
        // settle binds the key only when the expected component belongs to a line in the list.
        CompactChat.settle(messages) // not the expected component: nothing bound
        assertNull(CompactChat.touch("k", 1_000, 60_000))
        CompactChat.expect("k", first)
        CompactChat.settle(messages)
        // The window counts from the 1000 ms touch: at 61000 ms, exactly 60000 later, the line
        // still comes back, and at 61001 ms it has expired.
        assertSame(line, CompactChat.touch("k", 61_000, 60_000))
        assertNull(CompactChat.touch("k", 61_001, 60_000))
        CompactChat.expect(null, null)
        CompactChat.settle(messages)
        val other = C_46155730(0, C_69136080("x"), 0)
        messages.add(0, other)
        // drop returns the index of the removed line, 1 after other was put before it, and -1 once
        // the line is gone.
        assertEquals(1, CompactChat.drop(messages, line))
        assertEquals(-1, CompactChat.drop(messages, line))
        assertEquals(listOf(other), messages)
        CompactChat.expect("j", other.m_15183391())
        CompactChat.settle(messages) // binds j, and forgets k, whose line the chat no longer keeps
        assertNull(CompactChat.touch("k", 1_000, 60_000))
        assertSame(other, CompactChat.touch("j", 1_000, 60_000))
    }
}
