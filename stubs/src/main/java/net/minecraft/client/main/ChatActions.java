/*
 * Host actions for the chat (part of the game stand-in): `chat <text>` receives a chat message
 * through the chat HUD's add method ("\s" writes a space, so "chat \s\s" receives two spaces),
 * `chatlog` prints the messages and the drawn lines with their styles, `chatclear` clears the chat.
 */
package net.minecraft.client.main;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.unmapped.C_46155730;
import net.minecraft.unmapped.C_50927867;
import net.minecraft.unmapped.C_51094326;
import net.minecraft.unmapped.C_69136080;
import net.minecraft.unmapped.C_95231345;

import org.melmevik.chattweaks.util.ChatLineParent;

/**
 * Registers the chat, chatlog and chatclear actions in Main.ACTIONS, all working on the single
 * chat HUD from Minecraft.chat(); chatlog matches each drawn line to a kept message by object
 * identity.
 */
final class ChatActions {
    private ChatActions() {
    }

    static void register() {
        Main.ACTIONS.put("chat", a -> {
            String text = String.join(" ", a).replace("\\s", " ");
            C_51094326 chat = Minecraft.m_20213497().chat();
            C_46155730 newest = chat.messages().isEmpty() ? null : chat.messages().get(0);
            chat.m_21304075(new C_69136080(text), 0);
            // Received means index 0 now holds a different object than before the add; if the HUD
            // rejects the text or leaves the list unchanged, it prints dropped.
            boolean added = !chat.messages().isEmpty() && chat.messages().get(0) != newest;
            Main.out.println((added ? "received" : "dropped") + " \"" + text + "\": messages "
                    + chat.messages().size() + ", lines " + chat.lines().size());
        });
        Main.ACTIONS.put("chatlog", a -> {
            C_51094326 chat = Minecraft.m_20213497().chat();
            List<C_46155730> messages = chat.messages();
            Main.out.println("messages " + messages.size());
            for (int i = 0; i < messages.size(); i++) {
                C_95231345 text = messages.get(i).m_15183391();
                Main.out.println("  " + i + " \"" + text.m_30058393() + "\"");
                List<C_95231345> parts = new ArrayList<>();
                flatten(text, parts);
                for (C_95231345 part : parts) {
                    if (!part.text().isEmpty()) {
                        Main.out.println("      \"" + part.text() + "\"" + style(part.m_07293437()));
                    }
                }
            }
            List<C_46155730> lines = chat.lines();
            Main.out.println("lines " + lines.size());
            for (int i = 0; i < lines.size(); i++) {
                C_95231345 text = lines.get(i).m_15183391();
                Main.out.println("  " + i + " \"" + text.m_30058393() + "\" width "
                        + Minecraft.m_20213497().f_21497584.m_09235706(text.m_30058393()) + ", " + parent(lines.get(i), messages));
            }
        });
        Main.ACTIONS.put("chatclear", a -> {
            Minecraft.m_20213497().chat().clear();
            Main.out.println("chat cleared");
        });
    }

    private static String parent(C_46155730 line, List<C_46155730> messages) {
        C_95231345 parent = ((ChatLineParent) line).chattweaks$getParent();
        if (parent == null) return "no parent";
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).m_15183391() == parent) return "parent message " + i;
        }
        return "parent \"" + parent.m_30058393() + "\" (not kept)";
    }

    private static String style(C_50927867 style) {
        ChatFormatting color = style.color();
        HoverEvent hover = style.m_57419225();
        return (color == null ? "" : " colour " + color)
                + (hover == null ? "" : " hover " + hover.getAction() + " \"" + hover.getValue().m_30058393().replace("\n", "\\n") + "\"");
    }

    private static void flatten(C_95231345 text, List<C_95231345> parts) {
        parts.add(text);
        for (C_95231345 sibling : text.siblings()) {
            flatten(sibling, parts);
        }
    }
}
