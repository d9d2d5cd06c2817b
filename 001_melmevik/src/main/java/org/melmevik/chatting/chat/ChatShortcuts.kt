/*
 * The chat shortcuts (alias -> text), kept in order in config/chatshortcuts.json. They are read
 * from the file once, on the first initialize(), and every change is written back at once.
 */
package org.melmevik.chatting.chat

import androidx.compose.runtime.mutableStateListOf
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import net.fabricmc.loader.api.FabricLoader

object ChatShortcuts {
    private val GSON = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
    private var loaded = false

    /** The shortcuts as (alias, text), in the order they were added; the screen observes it. */
    val shortcuts = mutableStateListOf<Pair<String, String>>()

    fun file(): Path = FabricLoader.getInstance().configDir.resolve("chatshortcuts.json")

    /** Reads the file the first time only; later calls (every screen init) keep what is held. */
    fun initialize() {
        if (loaded) return
        loaded = true
        val file = file()
        if (!Files.isRegularFile(file)) return
        // An unreadable file leaves the list empty and is not overwritten until something changes.
        val json = runCatching { JsonParser.parseString(Files.readString(file)).asJsonObject }
            .onFailure { System.err.println("chat shortcuts: cannot read $file: $it") }.getOrNull() ?: return
        for ((alias, text) in json.entrySet()) {
            if (alias.isNotBlank() && text.isJsonPrimitive) shortcuts += alias.trim() to text.asString
        }
    }

    /**
     * Adds [alias] -> [text], or, with [replacing], changes that shortcut in its place. An alias
     * already held gets the new text in its place. A blank alias is refused (false).
     */
    fun put(alias: String, text: String, replacing: String? = null): Boolean {
        val key = alias.trim()
        if (key.isEmpty()) return false
        val entry = key to text
        val at = shortcuts.indexOfFirst { it.first == (replacing ?: key) }
        if (at < 0) {
            shortcuts.removeAll { it.first == key }
            shortcuts += entry
        } else {
            shortcuts[at] = entry
            // A rename onto another held alias: the renamed one takes its place.
            shortcuts.removeAll { it.first == key && it !== entry }
        }
        save()
        return true
    }

    fun remove(alias: String) {
        if (shortcuts.removeAll { it.first == alias }) save()
    }

    private fun save() {
        val json = JsonObject()
        for ((alias, text) in shortcuts) json.addProperty(alias, text)
        val file = file()
        Files.createDirectories(file.parent)
        Files.writeString(file, GSON.toJson(json))
    }
}
