/* Starts the Chatting mod: makes its config known to the config screen, with its saved values. */
package org.melmevik.chatting

import net.fabricmc.api.ClientModInitializer
import org.melmevik.chatting.config.ChattingConfig

object Chatting : ClientModInitializer {
    override fun onInitializeClient() {
        ChattingConfig.preload()
    }
}
