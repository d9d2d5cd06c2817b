/*
 * Shows a Compose screen for managing chat shortcuts inside the app theme, and returns to the
 * Chatting config's Shortcuts page when closed. Both Escape and the content's close callback lead
 * to onClose.
 */
package org.melmevik.chatting.config.shortcut

import androidx.compose.runtime.Composable
import org.lwjgl.input.Keyboard
import org.melmevik.chatting.chat.ChatShortcuts
import org.melmevik.chatting.config.ChattingConfig
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.internal.ui.compose.ComposeScreen
import org.melmevik.oneconfig.internal.ui.compose.impls.OneConfigUIScreen
import org.melmevik.oneconfig.internal.ui.themes.Theme
import org.melmevik.oneconfig.internal.ui.themes.ThemeRegistry

class ChatShortcutManagerScreen : ComposeScreen() {
    // Keeps the config screen from being opened more than once.
    private var closing = false

    /**
     * Loads shortcuts and sets up the theme registry, then its saved choice, before the superclass
     * override runs.
     */
    override fun m_41805697() {
        ChatShortcuts.initialize()
        ThemeRegistry.init()
        ThemeRegistry.loadFromConfig()
        super.m_41805697()
    }

    fun onClose() {
        // Later calls return here, so only the first close opens a new screen.
        if (closing) return
        closing = true
        Platform.screen().display(OneConfigUIScreen(ChattingConfig.id, "Shortcuts"))
    }

    override fun m_29116903(char: Char, keyCode: Int) {
        // Escape is handled here and not passed to the superclass.
        if (keyCode == Keyboard.KEY_ESCAPE) {
            onClose()
        } else {
            super.m_29116903(char, keyCode)
        }
    }

    @Composable
    override fun compose() {
        Theme {
            ShortcutManagerContent(onClose = ::onClose)
        }
    }
}
