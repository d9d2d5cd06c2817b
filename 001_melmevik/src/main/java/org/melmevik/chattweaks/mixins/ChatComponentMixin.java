/*
 * Hooks the message-adding method m_21304075. At its head, a whitespace-only message is cancelled
 * and the argument is replaced by a decorated copy: the timestamp is applied first, then any
 * compact count. At its return, CompactChat.settle is handed the message list. In m_83194020, each
 * rendered line is tagged with its source component, and the two history cap constants are swapped
 * for the configured limit. Compacting depends on those tags, because chattweaks$untrim finds a
 * dropped message's lines through them. The static stamp and width fields are shared by every
 * instance and persist across messages.
 */
package org.melmevik.chattweaks.mixins;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_46155730;
import net.minecraft.unmapped.C_50927867;
import net.minecraft.unmapped.C_51094326;
import net.minecraft.unmapped.C_69136080;
import net.minecraft.unmapped.C_95231345;

import org.jetbrains.annotations.Nullable;
import org.melmevik.chattweaks.ChatTweaks;
import org.melmevik.chattweaks.features.CompactChat;
import org.melmevik.chattweaks.util.ChatCompat;
import org.melmevik.chattweaks.util.ChatLineParent;
import org.melmevik.chattweaks.util.ChatUtils;
import org.melmevik.chattweaks.util.Spacing;
import org.melmevik.chattweaks.util.TimestampWidths;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies timestamps, compact chat, the chat history limit and the blank-message filter to added
 * chat messages, and links each rendered line to the message it came from.
 */
@Mixin(C_51094326.class)
public abstract class ChatComponentMixin {

    /**
     * Message list handed to CompactChat; the consecutive-compact check treats index 0 as the
     * newest message.
     */
    @Shadow
    @Final
    private List<C_46155730> f_59243976;

    /**
     * Rendered lines, each tagged with its source component by chattweaks$rememberParent;
     * chattweaks$untrim removes runs of them.
     */
    @Shadow
    @Final
    private List<C_46155730> f_88224172;

    /**
     * Offset into the rendered lines; ChatHoverMixin adds it to the row under the mouse, and
     * chattweaks$untrim lowers it when lines below it are removed.
     */
    @Shadow
    private int f_01826520;

    /**
     * Cancelling here skips the message entirely; the RETURN injection below then does not run,
     * because it sits at the target method's own return.
     */
    @Inject(method = "m_21304075(Lnet/minecraft/unmapped/C_95231345;I)V", at = @At("HEAD"), cancellable = true)
    private void chattweaks$onAddMessage(C_95231345 component, int id, CallbackInfo ci) {
        chattweaks$dropBlank(component, ci);
    }

    /**
     * Swaps the incoming component for the decorated one, so everything the target method does
     * afterwards uses the timestamped or stacked text.
     */
    @ModifyVariable(method = "m_21304075(Lnet/minecraft/unmapped/C_95231345;I)V", at = @At("HEAD"), argsOnly = true)
    private C_95231345 chattweaks$decorateMessage(C_95231345 component) {
        return chattweaks$decorate(component);
    }

    /**
     * Runs after the target method has processed the message, passing CompactChat the message list
     * as it now stands.
     */
    @Inject(method = "m_21304075(Lnet/minecraft/unmapped/C_95231345;I)V", at = @At("RETURN"))
    private void chattweaks$afterAddMessage(C_95231345 component, int id, CallbackInfo ci) {
        CompactChat.settle(this.f_59243976);
    }

    /** Pairs each visual line with the message component that produced it, for URL lookups. */
    @ModifyArg(method = "m_83194020(Lnet/minecraft/unmapped/C_95231345;IIZ)V", at = @At(value = "INVOKE", target = "Ljava/util/List;add(ILjava/lang/Object;)V", ordinal = 0, remap = false), index = 1)
    private Object chattweaks$rememberParent(Object line, @Local(argsOnly = true) C_95231345 message) {
        ((ChatLineParent) line).chattweaks$setParent(message);
        return line;
    }

    /** Replaces both chat history cap comparisons with the configured limit. */
    @ModifyExpressionValue(method = "m_83194020(Lnet/minecraft/unmapped/C_95231345;IIZ)V", at = @At(value = "CONSTANT", args = "intValue=100"), require = 2, allow = 2)
    private int chattweaks$increaseChatHistoryLimit(int original) {
        // With the mod off, the constant stays as it is; require and allow of 2 make loading fail
        // unless exactly two matching constants exist.
        return ChatTweaks.config.modEnabled ? ChatTweaks.config.increaseChatHistoryLimit : original;
    }

    /**
     * Last inline stamp shown while only-new timestamps is on; a following message with an equal
     * stamp gets spacing instead.
     */
    @Unique
    private static String chattweaks$lastStamp = "";
    /**
     * Width of the visible timestamp on the message being decorated; hover-style or missing stamps
     * leave it at 0.
     */
    @Unique
    private static int chattweaks$stampWidth = 0;
    /** The message being decorated when it got spacing in place of a repeated stamp; else null. */
    @Unique
    private static C_95231345 chattweaks$spaced = null;
    /**
     * Stamp whose width is cached in chattweaks$widthValue; null until the first measurement.
     */
    @Unique
    private static String chattweaks$widthStamp = null;
    @Unique
    private static int chattweaks$widthValue = 0;
    @Unique
    private static int chattweaks$styleRgb = -1;
    @Unique
    private static C_50927867 chattweaks$style = null;

    /** Removes a message's rendered lines when their count is about to grow. */
    @Unique
    private void chattweaks$untrim(C_46155730 message, int index) {
        if (this.f_88224172.isEmpty()) {
            return;
        }
        int from = -1;
        int to = -1;
        // Finds the first contiguous run of lines whose parent is the very same component object
        // as the message's; the loop stops at the first non-matching line after that run.
        for (int i = 0; i < this.f_88224172.size(); i++) {
            if (((ChatLineParent) this.f_88224172.get(i)).chattweaks$getParent() == message.m_15183391()) {
                if (from < 0) {
                    from = i;
                }
                to = i + 1;
            } else if (from >= 0) {
                break;
            }
        }
        if (from < 0) {
            return;
        }
        this.f_88224172.subList(from, to).clear();
        // Only removed lines below the offset shift it: offset 5 with from 2, to 4 gives clamp(3,
        // 0, 2) = 2 and offset 3; with from 6, the clamp gives 0 and nothing changes.
        if (this.f_01826520 > 0) {
            this.f_01826520 -= Math.min(Math.max(this.f_01826520 - from, 0), to - from);
        }
    }

    /** Cancels a message that is only whitespace, when removing blank messages is on. */
    @Unique
    private void chattweaks$dropBlank(C_95231345 component, CallbackInfo ci) {
        if (!ChatTweaks.config.modEnabled || !ChatTweaks.config.removeBlankMessages) {
            return;
        }
        // Checks the plain text, so a whitespace-only message is cancelled before it gets a
        // timestamp or a compact entry.
        if (ChatUtils.isBlank(component.m_30058393())) {
            ci.cancel();
        }
    }

    /** Returns the message with the enabled features applied, and records its timestamp width. */
    @Unique
    private C_95231345 chattweaks$decorate(C_95231345 component) {
        if (!ChatTweaks.config.modEnabled) return component;
        // Reset first so a width left over from the previous message is never stored for this one.
        chattweaks$stampWidth = 0;
        chattweaks$spaced = null;
        String raw = component.m_30058393();
        // The key comes from the undecorated message, so repeats still match even though each copy
        // gets its own timestamp prefix.
        String key = chattweaks$compactKey(component, raw);
        C_95231345 result = chattweaks$applyTimestamp(component, raw);
        // Compacting runs on the timestamped result, so a stacked message keeps its stamp in front
        // and gets the count at the end.
        result = chattweaks$applyCompact(result, key);
        // Stored against the returned component, which is the object the target method goes on to
        // use.
        TimestampWidths.put(result, chattweaks$stampWidth);
        return result;
    }

    /**
     * The key used to match repeated messages, or null when the message should not be compacted
     * (compact chat off, an excluded screenshot message, an empty key or a divider line).
     */
    @Unique
    @Nullable
    private static String chattweaks$compactKey(C_95231345 component, String raw) {
        if (!ChatTweaks.config.compactChat) return null;
        if (ChatTweaks.config.dontCompactScreenshots && ChatUtils.isScreenshot(component, raw)) return null;
        String key = ChatUtils.compactKey(component, raw);
        // Divider lines are excluded even when their key is non-empty, so repeated separators are
        // never collapsed.
        if (key.isEmpty() || ChatUtils.isDivider(raw)) return null;
        return key;
    }

    /**
     * Prepends a timestamp, or adds it to a copy of the message as hover text instead. Blank
     * messages are left unchanged. With only-new timestamps on, a repeated stamp is replaced by
     * spacing of the same width.
     */
    @Unique
    private C_95231345 chattweaks$applyTimestamp(C_95231345 component, String raw) {
        if (!ChatTweaks.config.timestamps) return component;
        if (ChatUtils.isBlank(raw)) return component;
        String time = ChatUtils.getCurrentTime();
        // Style 0 puts the stamp inline; any other value puts the time into hover text.
        if (ChatTweaks.config.timestampsStyle == 0) {
            String stamp = ChatUtils.formatTimestamp(time) + " ";
            if (ChatTweaks.config.onlyNewTimestamps) {
                // Example: when two messages format to the same stamp, the second gets blank
                // spacing of that stamp's measured width, keeping its text aligned with the first.
                if (stamp.equals(chattweaks$lastStamp)) {
                    chattweaks$stampWidth = chattweaks$measure(stamp);
                    chattweaks$spaced = component;
                    return new C_69136080("").m_17670681(Spacing.of(chattweaks$stampWidth)).m_17670681(component);
                }
                // Only a new stamp is remembered; the repeat branch above leaves
                // chattweaks$lastStamp unchanged.
                chattweaks$lastStamp = stamp;
            }
            chattweaks$stampWidth = chattweaks$measure(stamp);
            // The style is set on the stamp's own child rather than on the empty root, so it
            // applies to the stamp text.
            return new C_69136080("").m_17670681(new C_69136080(stamp).m_37197707(chattweaks$timestampStyle())).m_17670681(component);
        }
        C_95231345 copy = component.m_92888947();
        C_95231345 hoverText = new C_69136080("Sent at " + time).m_37197707(chattweaks$timestampStyle());
        // Any hover text already on the message is kept, with the send time added on a new line
        // below it.
        C_95231345 existing = ChatCompat.showTextValue(copy.m_07293437().m_57419225());
        if (existing != null) {
            hoverText = existing.m_92888947().m_37287536("\n").m_17670681(hoverText);
        }
        copy.m_07293437().m_34059425(ChatCompat.showText(hoverText));
        return copy;
    }

    /** Measures a timestamp stamp, caching the width of the last one measured. */
    @Unique
    private static int chattweaks$measure(String stamp) {
        // The font is queried only when the stamp differs from the last one measured.
        if (!stamp.equals(chattweaks$widthStamp)) {
            chattweaks$widthStamp = stamp;
            chattweaks$widthValue = Minecraft.m_20213497().f_21497584.m_09235706(stamp);
        }
        return chattweaks$widthValue;
    }

    /** The configured timestamp color, drawn as the nearest vanilla formatting color. */
    @Unique
    private static C_50927867 chattweaks$timestampStyle() {
        // The mask drops alpha, so 0x80FF0000 becomes 0xFF0000 before the nearest formatting color
        // is chosen.
        int rgb = ChatTweaks.config.timestampsColor.getRGB() & 0xFFFFFF;
        return new C_50927867().m_28212849(ChatUtils.nearestFormatting(rgb));
    }

    /**
     * Collapses a repeated message: the earlier copy seen within the compact time window is removed
     * together with its rendered lines, and the new message gets the increased count appended.
     * With consecutive compacting on, only a copy that is the newest message is collapsed.
     */
    @Unique
    private C_95231345 chattweaks$applyCompact(C_95231345 component, @Nullable String key) {
        if (key == null) {
            // Every path through this method calls CompactChat.expect; here it is called with
            // nulls because the message is not compacted.
            CompactChat.expect(null, null);
            return component;
        }
        long now = System.currentTimeMillis();
        // compactChatTime is in seconds, so 60 gives a 60000 ms window.
        long window = ChatTweaks.config.compactChatTime * 1000L;
        C_46155730 found = CompactChat.touch(key, now, window);
        // Registered before the checks below, so an unstacked message is still expected under its
        // key; a successful stack re-registers it with the stacked component.
        CompactChat.expect(key, component);
        if (found == null) return component;
        // With consecutive compacting on, a match that is not at index 0 is left alone.
        if (ChatTweaks.config.consecutiveCompactChat && (this.f_59243976.isEmpty() || this.f_59243976.get(0) != found)) return component;
        int dropped = CompactChat.drop(this.f_59243976, found);
        // A negative result means the earlier copy was not removed, so the new message is returned
        // unchanged.
        if (dropped < 0) return component;
        // The count is read from the earlier copy's text, so an earlier message carrying a count
        // of 2 yields 3.
        int count = ChatUtils.extractCount(found.m_15183391().m_30058393()) + 1;
        // The earlier copy's rendered lines are removed too, so only the stacked message is shown.
        chattweaks$untrim(found, dropped);
        // When the dropped copy showed the stamp that this repeat got as spacing, the repeat shows
        // the stamp itself, so the stamp stays on screen.
        if (chattweaks$spaced != null && found.m_15183391().m_30058393().startsWith(chattweaks$lastStamp)) {
            chattweaks$lastStamp = "";
            component = chattweaks$applyTimestamp(chattweaks$spaced, chattweaks$spaced.m_30058393());
        }
        int rgb = ChatTweaks.config.compactChatColor.getRGB() & 0xFFFFFF;
        // The count gets its own style child, in the formatting color nearest compactChatColor,
        // appended after the message.
        C_95231345 stacked = component.m_92888947().m_17670681(new C_69136080(ChatUtils.formatCount(count)).m_37197707(new C_50927867().m_28212849(ChatUtils.nearestFormatting(rgb))));
        CompactChat.expect(key, stacked);
        return stacked;
    }
}
