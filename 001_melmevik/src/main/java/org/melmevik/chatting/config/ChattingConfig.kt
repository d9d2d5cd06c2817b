/*
 * The Chatting config (chatting.json). Its "Shortcuts" page holds the button that opens the chat
 * shortcut manager, which returns to that page when closed.
 */
package org.melmevik.chatting.config

import org.melmevik.chatting.config.shortcut.ChatShortcutManagerScreen
import org.melmevik.oneconfig.api.config.v1.Config
import org.melmevik.oneconfig.api.config.v1.KtConfig
import org.melmevik.oneconfig.api.config.v1.Properties
import org.melmevik.oneconfig.api.config.v1.Visualizer
import org.melmevik.oneconfig.api.platform.v1.Platform

object ChattingConfig : KtConfig("chatting.json", "Chatting", Config.Category.CHAT) {
    init {
        makeTree().put(
            Properties.dummy("shortcutManager", "Chat Shortcuts", "Add, edit and remove chat shortcuts (alias \u2192 text).")
                .addMetadata("category", "Shortcuts")
                .addMetadata("visualizer", Visualizer.ButtonVisualizer())
                .addMetadata("text", "Manage")
                .addMetadata("runnable", Runnable { Platform.screen().display(ChatShortcutManagerScreen()) }),
        )
    }
}
