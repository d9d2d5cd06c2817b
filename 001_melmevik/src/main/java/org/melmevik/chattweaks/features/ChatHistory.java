/*
 * The chat history limit: the mixins keep ChatTweaks.config.increaseChatHistoryLimit messages in
 * place of the game's 100. Started once the config exists.
 */
package org.melmevik.chattweaks.features;

import org.melmevik.chattweaks.ChatTweaks;

public final class ChatHistory {
    /** the game's own limit */
    public static final int GAME_LIMIT = 100;

    private ChatHistory() {
    }

    /** Raises a stored limit below the game's back to it, so the setting never shortens the chat. */
    public static void init() {
        if (ChatTweaks.config.increaseChatHistoryLimit < GAME_LIMIT) {
            ChatTweaks.config.increaseChatHistoryLimit = GAME_LIMIT;
        }
    }
}
