/*
 * Settings of the chat tweaks, read by the mixins through ChatTweaks.config; saved as
 * chattweaks.json in the config folder and read back when made.
 */
package org.melmevik.chattweaks.config;

import org.melmevik.chattweaks.ChatTweaks;
import org.melmevik.oneconfig.api.config.v1.Config;
import org.melmevik.oneconfig.api.config.v1.annotations.Color;
import org.melmevik.oneconfig.api.config.v1.annotations.Dropdown;
import org.melmevik.oneconfig.api.config.v1.annotations.Slider;
import org.melmevik.oneconfig.api.config.v1.annotations.Switch;

public class ChatTweaksConfig extends Config {
    private static final String TIMESTAMPS = "Timestamps";
    private static final String COMPACT = "Compact Chat";

    @Switch(title = "Enabled", description = "Turns every chat tweak on or off.")
    public boolean modEnabled = true;

    @Switch(title = "Remove Blank Messages", description = "Hides messages that are only whitespace.")
    public boolean removeBlankMessages = true;

    @Slider(title = "Chat History Limit", description = "Messages the chat keeps (the game keeps 100).", min = 100, max = 10000, step = 100)
    public int increaseChatHistoryLimit = 1000;

    @Switch(title = "Timestamps", description = "Shows when each message arrived.", subcategory = TIMESTAMPS)
    public boolean timestamps = false;

    @Dropdown(title = "Timestamp Style", options = {"Inline", "On Hover"}, subcategory = TIMESTAMPS)
    public int timestampsStyle = 0;

    @Switch(title = "Only New Timestamps", description = "Blanks a timestamp equal to the one before it.", subcategory = TIMESTAMPS)
    public boolean onlyNewTimestamps = false;

    @Color(title = "Timestamp Color", description = "Drawn as the nearest chat colour.", subcategory = TIMESTAMPS)
    public java.awt.Color timestampsColor = new java.awt.Color(0xAAAAAA);

    @Switch(title = "Compact Chat", description = "Stacks a repeated message onto the earlier one, with a count.", subcategory = COMPACT)
    public boolean compactChat = true;

    @Slider(title = "Compact Chat Time", description = "In seconds: how long after a message a repeat is stacked.", subcategory = COMPACT, min = 5, max = 600, step = 5)
    public int compactChatTime = 60;

    @Switch(title = "Consecutive Only", description = "Only stacks onto the newest message.", subcategory = COMPACT)
    public boolean consecutiveCompactChat = false;

    @Switch(title = "Don't Compact Screenshots", subcategory = COMPACT)
    public boolean dontCompactScreenshots = true;

    @Color(title = "Count Color", description = "Drawn as the nearest chat colour.", subcategory = COMPACT)
    public java.awt.Color compactChatColor = new java.awt.Color(0xAAAAAA);

    public ChatTweaksConfig() {
        super(ChatTweaks.ID + ".json", ChatTweaks.NAME, Category.CHAT);
        // The fields hold their defaults only now, after the library's constructor.
        preload();
    }
}
