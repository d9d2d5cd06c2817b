/*
 * Maps a mouse position to a rendered chat line, reads the text of the component that line came
 * from, and extracts a URL or image file name from it. The line-to-component link is the parent
 * set by ChatComponentMixin. chattweaks$hoveredUrl ties these steps together and caches the result
 * against the hovered line object. The regexes therefore run again only when the mouse reaches a
 * different line.
 */
package org.melmevik.chattweaks.mixins;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_45510667;
import net.minecraft.unmapped.C_46155730;
import net.minecraft.unmapped.C_51094326;
import net.minecraft.unmapped.C_95231345;

import org.jetbrains.annotations.Nullable;
import org.melmevik.chattweaks.util.ChatLineParent;
import org.melmevik.chattweaks.util.HoveredUrl;
import org.melmevik.chattweaks.util.Spacing;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/** Finds the URL or image file name in the chat message under the mouse, caching it per line. */
@Mixin(C_51094326.class)
public abstract class ChatHoverMixin implements HoveredUrl {

    /**
     * Matches http or https followed by every character up to the next whitespace, so trailing
     * punctuation is included.
     */
    @Unique
    private static final Pattern chattweaks$URL = Pattern.compile("https?://\\S+");
    /**
     * A name without whitespace, slashes, colons or the other listed characters, ending in a
     * listed image extension in any letter case; for example, shot.PNG.
     */
    @Unique
    private static final Pattern chattweaks$IMAGE_FILE = Pattern.compile("[^\\s\\\\/:*?\"<>|]+\\.(?:png|jpe?g|gif|webp|bmp)", Pattern.CASE_INSENSITIVE);

    /**
     * The first URL in the line, or else the first image file name.
     */
    @Unique
    @Nullable
    private static String chattweaks$match(String line) {
        Matcher matcher = chattweaks$URL.matcher(line);
        // A URL wins even when it ends in an image extension itself.
        if (matcher.find()) return matcher.group();
        matcher = chattweaks$IMAGE_FILE.matcher(line);
        return matcher.find() ? matcher.group() : null;
    }

    @Shadow
    @Final
    private List<C_46155730> f_88224172;
    @Shadow
    private int f_01826520;

    @Shadow
    public abstract float m_22474860();

    @Shadow
    public abstract int m_55446995();

    @Shadow
    public abstract int m_81289727();

    @Shadow
    public abstract boolean m_96530659();

    @Unique
    private int chattweaks$getMessageLineIndexAt(double mouseX, double mouseY) {
        // Returns -1 when m_96530659() is false, the same result as every other miss.
        if (!this.m_96530659()) return -1;
        Minecraft mc = Minecraft.m_20213497();
        float scale = this.m_22474860();
        // x counts from 3 units right of the left edge and y upward from 27 units above the
        // bottom, both divided by the chat scale.
        int x = C_45510667.m_44742066((float) (mouseX - 3.0) / scale);
        int y = C_45510667.m_44742066((float) (mc.getWindow().getGuiScaledHeight() - mouseY - 27.0) / scale);
        if (x < 0 || y < 0 || x > C_45510667.m_44742066(this.m_55446995() / scale)) return -1;
        int lines = Math.min(this.m_81289727(), this.f_88224172.size());
        int lineHeight = mc.f_21497584.f_30706543;
        // Rejects points above the visible lines: 10 lines of height 9 allow y up to 99.
        if (y >= lineHeight * lines + lines) return -1;
        // Example: y 20 with line height 9 gives row 2, and an offset of 5 turns that into index
        // 7.
        int index = y / lineHeight + this.f_01826520;
        return index < this.f_88224172.size() ? index : -1;
    }

    @Unique
    private String chattweaks$message(int index) {
        C_95231345 content = ((ChatLineParent) this.f_88224172.get(index)).chattweaks$getParent();
        // Lines with no recorded parent give null.
        return content == null ? null : Spacing.strip(content.m_30058393());
    }

    /**
     * Line object from the last lookup; it is compared by identity, so a different line with the
     * same text is scanned again.
     */
    @Unique
    private C_46155730 chattweaks$cachedLine;
    @Unique
    @Nullable
    private String chattweaks$cachedUrl;

    @Override
    @Nullable
    public String chattweaks$hoveredUrl(double mouseX, double mouseY) {
        int index = chattweaks$getMessageLineIndexAt(mouseX, mouseY);
        if (index < 0 || index >= this.f_88224172.size()) return null;
        C_46155730 line = this.f_88224172.get(index);
        // A null result is cached as well, so a line with no match is not rescanned while it stays
        // hovered.
        if (line != this.chattweaks$cachedLine) {
            this.chattweaks$cachedLine = line;
            String text = this.chattweaks$message(index);
            this.chattweaks$cachedUrl = text == null ? null : chattweaks$match(text);
        }
        return this.chattweaks$cachedUrl;
    }
}
