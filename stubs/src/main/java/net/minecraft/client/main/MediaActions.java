/*
 * Host actions of the game stand-in's main for the media service (a game engine is not rebuilt):
 *   media [waitMs]            hold the service (acquire) and print what is playing, with its art
 *   mediacmd prev|toggle|next send a command to that player and print what is playing after it
 */
package net.minecraft.client.main;

import java.util.Objects;

import org.melmevik.compose.render.PolyBitmap;
import org.melmevik.evergreenhud.client.utils.media.BlurSource;
import org.melmevik.evergreenhud.client.utils.media.MediaCommand;
import org.melmevik.evergreenhud.client.utils.media.MediaInfo;
import org.melmevik.evergreenhud.client.utils.media.MediaService;

final class MediaActions {
    private static boolean held;

    private MediaActions() {
    }

    static void register() {
        Main.ACTIONS.put("media", a -> {
            hold();
            print(waitFor(null, a.length > 0 ? Long.parseLong(a[0]) : 5000));
        });
        Main.ACTIONS.put("mediacmd", a -> {
            hold();
            MediaCommand command = switch (a[0]) {
                case "prev" -> MediaCommand.Previous;
                case "toggle" -> MediaCommand.Toggle;
                case "next" -> MediaCommand.Next;
                default -> throw new IllegalArgumentException("prev, toggle or next");
            };
            MediaInfo before = waitFor(null, 5000);
            MediaService.INSTANCE.send(command);
            Main.out.println("sent " + command + " to " + (before == null ? "no player" : before.getPlayer()));
            print(waitFor(before, 5000));
        });
    }

    private static void hold() {
        if (!held) {
            held = true;
            MediaService.INSTANCE.acquire();
        }
    }

    /** Waits until a player shows (with its art loaded) that differs from `before` in track or play state. */
    private static MediaInfo waitFor(MediaInfo before, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        MediaInfo seen = null;
        while (System.currentTimeMillis() < end) {
            MediaInfo now = MediaService.INSTANCE.getCurrent();
            boolean ready = now != null && (now.getArtUrl() == null || MediaService.INSTANCE.getArt() != null)
                    && (before == null || !Objects.equals(now.getTitle(), before.getTitle()) || now.getPlaying() != before.getPlaying());
            // a player loading a track shows passing states: a result counts once a later poll agrees
            if (ready && seen != null && seen != now && Objects.equals(seen.getTitle(), now.getTitle())
                    && seen.getPlaying() == now.getPlaying()) {
                return now;
            }
            seen = ready ? now : null;
            Thread.sleep(100);
        }
        return MediaService.INSTANCE.getCurrent();
    }

    private static void print(MediaInfo info) {
        if (info == null) {
            Main.out.println("media: nothing playing" + (MediaService.INSTANCE.isSupported() ? "" : " (no media backend here)"));
            return;
        }
        Main.out.println("media " + info.getPlayer() + ": \"" + info.getTitle() + "\" by \"" + info.getArtist() + "\", "
                + (info.getPlaying() ? "playing " : "paused ") + info.positionAt(System.currentTimeMillis()) / 1000 + "/"
                + info.getLengthMs() / 1000 + " s, controls" + (info.getCanPrevious() ? " prev" : "")
                + (info.getCanToggle() ? " toggle" : "") + (info.getCanNext() ? " next" : ""));
        PolyBitmap art = MediaService.INSTANCE.getArt();
        BlurSource blur = MediaService.INSTANCE.getArtBlurSource();
        Main.out.println("art " + (art == null ? "none" : art.getWidth() + "x" + art.getHeight() + " from " + info.getArtUrl()
                + ", accent " + hex(MediaService.INSTANCE.getArtAccent()) + ", average " + hex(MediaService.INSTANCE.getArtAverage())
                + ", blur source " + (blur == null ? "none" : blur.getWidth() + "x" + blur.getHeight())));
    }

    private static String hex(Integer color) {
        return color == null ? "none" : String.format("%08x", color);
    }
}
