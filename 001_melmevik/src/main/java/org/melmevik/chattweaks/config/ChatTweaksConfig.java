/*
 * Settings of the chat tweaks, read by the mixins through ChatTweaks.config.
 */
package org.melmevik.chattweaks.config;

import java.awt.Color;

public class ChatTweaksConfig {
    public boolean modEnabled = true;
    public boolean removeBlankMessages = true;
    public boolean timestamps = false;
    /** 0 = inline, 1 = hover text */
    public int timestampsStyle = 0;
    public boolean onlyNewTimestamps = false;
    public Color timestampsColor = new Color(0xAAAAAA);
    public boolean compactChat = true;
    /** seconds */
    public int compactChatTime = 60;
    public boolean consecutiveCompactChat = false;
    public boolean dontCompactScreenshots = true;
    public Color compactChatColor = new Color(0xAAAAAA);
    /** messages kept (the game keeps 100) */
    public int increaseChatHistoryLimit = 1000;
}
