/*
 * Client entry point. It creates the shared settings object that the mixins read through the
 * static config field, then starts chat history.
 */
package org.melmevik.chattweaks;

import net.fabricmc.api.ClientModInitializer;

import org.melmevik.chattweaks.config.ChatTweaksConfig;
import org.melmevik.chattweaks.features.ChatHistory;

public class ChatTweaks implements ClientModInitializer {
    public static final String ID = "chattweaks";
    public static final String NAME = "ChatTweaks";
    public static final String VERSION = "1.2.2";

    public static ChatTweaksConfig config;


    @Override
    public void onInitializeClient() {
        // Created before ChatHistory.init, so code reading ChatTweaks.config statically finds it
        // set.
        config = new ChatTweaksConfig();
        ChatHistory.init();
    }
}
