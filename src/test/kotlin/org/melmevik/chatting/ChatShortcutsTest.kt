package org.melmevik.chatting

import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import net.fabricmc.loader.api.FabricLoader
import org.junit.jupiter.api.Test
import org.melmevik.GameHost
import org.melmevik.chatting.chat.ChatShortcuts

class ChatShortcutsTest {
    private val file = FabricLoader.getInstance().configDir.resolve("chatshortcuts.json")

    private fun json(vararg pairs: Pair<String, String>) =
        "{\n" + pairs.joinToString(",\n") { (a, t) -> "  \"$a\": \"$t\"" } + "\n}"

    /** the centre "x y" of the first text on screen containing [text] (on the row at [y] if given) */
    private fun at(text: String, y: String? = null): String {
        val found = GameHost.act("find $text").removePrefix("found ").trim().split(" | ")
        val hit = found.first { y == null || it.split(" ")[1] == y }
        return hit.split(" ").take(2).joinToString(" ")
    }

    @Test
    fun `the manager opened from the Shortcuts page adds, edits and deletes, and Escape returns there`() {
        Files.deleteIfExists(file)
        assertTrue(GameHost.act("screen config chatting Shortcuts").contains("screen: config chatting Shortcuts"))
        assertTrue(GameHost.act("click ${at("[Manage]")}").contains("screen: ChatShortcutManagerScreen"))
        fun add(alias: String, text: String) {
            val field = at("Text")
            GameHost.act("click ${at("Alias")}")
            GameHost.act("type $alias")
            GameHost.act("click $field")
            GameHost.act("type $text")
            GameHost.act("click ${at("Add")}")
        }
        add("brb", "be right back")
        add("gg", "good game")
        assertEquals(json("brb" to "be right back", "gg" to "good game"), Files.readString(file))
        // A blank alias is refused and nothing is saved.
        add(" ", "nothing")
        assertTrue(GameHost.act("find The alias cannot be empty").startsWith("found"))
        assertEquals(json("brb" to "be right back", "gg" to "good game"), Files.readString(file))
        // Selecting a row fills the fields; Save changes it in its place.
        GameHost.act("click ${at("brb")}")
        GameHost.act("click ${at("be right back", "75")}")
        GameHost.act("key a ctrl")
        GameHost.act("type back in 5")
        GameHost.act("click ${at("Save")}")
        assertEquals(json("brb" to "back in 5", "gg" to "good game"), Files.readString(file))
        GameHost.act("click ${at("Delete", at("gg").split(" ")[1])}")
        assertEquals(json("brb" to "back in 5"), Files.readString(file))
        assertTrue(GameHost.act("key escape").contains("screen: config chatting.json Shortcuts"))
    }

    @Test
    fun `the store reads its file once, keeps order, refuses blank aliases and saves each change`() {
        Files.createDirectories(file.parent)
        Files.writeString(file, """{"hi": "hello", " ": "blank", "x": {"not": "text"}, "ty": "thank you"}""")
        ChatShortcuts.initialize()
        assertEquals(listOf("hi" to "hello", "ty" to "thank you"), ChatShortcuts.shortcuts.toList())
        // Read once: a later change of the file is not picked up by another initialize.
        Files.writeString(file, "{}")
        ChatShortcuts.initialize()
        assertEquals(2, ChatShortcuts.shortcuts.size)

        assertFalse(ChatShortcuts.put("  ", "text"))
        assertEquals("{}", Files.readString(file))
        assertTrue(ChatShortcuts.put(" gg ", "good game"))
        assertEquals(json("hi" to "hello", "ty" to "thank you", "gg" to "good game"), Files.readString(file))
        // The same alias again changes its text in place; a rename keeps the place.
        ChatShortcuts.put("hi", "hey")
        ChatShortcuts.put("thx", "thanks", replacing = "ty")
        assertEquals(json("hi" to "hey", "thx" to "thanks", "gg" to "good game"), Files.readString(file))
        // A rename onto another alias leaves one shortcut with that alias, where the renamed one was.
        ChatShortcuts.put("gg", "gg wp", replacing = "hi")
        assertEquals(json("gg" to "gg wp", "thx" to "thanks"), Files.readString(file))
        ChatShortcuts.remove("thx")
        ChatShortcuts.remove("missing")
        assertEquals(json("gg" to "gg wp"), Files.readString(file))
    }
}
