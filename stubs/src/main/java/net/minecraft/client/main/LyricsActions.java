/*
 * Host actions for the lyrics lookup (the game has no such commands; this is the stand-in's own):
 *   lyricsserver <folder> [port]             start the lyrics hosts' stand-in and point the lookups at it
 *   lyricsproviders <name,name,...>          the providers to try, in order
 *   lyrics <title> | <artist> | <seconds>    look the track up, as the lyrics HUD does each frame
 */
package net.minecraft.client.main;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import lyricshosts.LyricsServer;
import org.melmevik.evergreenhud.client.utils.media.LyricLine;
import org.melmevik.evergreenhud.client.utils.media.LyricWord;
import org.melmevik.evergreenhud.client.utils.media.Lyrics;
import org.melmevik.evergreenhud.client.utils.media.LyricsService;
import org.melmevik.evergreenhud.client.utils.media.MediaInfo;

public final class LyricsActions {
    private static final long WAIT_MS = 5_000;
    private static LyricsServer server;

    private LyricsActions() {
    }

    static void register() {
        Main.ACTIONS.put("lyricsserver", a -> {
            if (server != null) server.stop();
            server = LyricsServer.start(Path.of(a[0]), a.length > 1 ? Integer.parseInt(a[1]) : 0);
            System.setProperty("evergreenhud.lyrics.host", server.base());
            Main.out.println("lyrics hosts on " + server.base() + " (" + server.files() + " files)");
        });
        Main.ACTIONS.put("lyricsproviders", a -> {
            List<String> names = a.length == 0 ? List.of() : Arrays.asList(String.join(" ", a).split("\\s*,\\s*"));
            LyricsService.INSTANCE.setProviders(names);
            Main.out.println("providers " + LyricsService.INSTANCE.getProviders());
        });
        Main.ACTIONS.put("lyrics", a -> {
            String[] parts = String.join(" ", a).split("\\s*\\|\\s*");
            long lengthMs = parts.length > 2 ? Math.round(Double.parseDouble(parts[2]) * 1000) : 0;
            MediaInfo info = new MediaInfo("host", parts[0], parts.length > 1 ? parts[1] : "", null, true, 0, lengthMs,
                true, true, true, null, System.currentTimeMillis());
            long until = System.currentTimeMillis() + WAIT_MS;
            Lyrics lyrics = LyricsService.INSTANCE.lyricsFor(info);
            while (lyrics == null && System.currentTimeMillis() < until) {
                Thread.sleep(20);
                lyrics = LyricsService.INSTANCE.lyricsFor(info);
            }
            if (lyrics == null) {
                Main.out.println("no lyrics within " + WAIT_MS / 1000 + " s");
            } else {
                Main.out.println("lyrics from " + lyrics.getSource() + ", wordSynced " + lyrics.getWordSynced()
                    + ", explicit " + lyrics.getExplicit() + ", " + lyrics.getLines().size() + " lines");
                for (LyricLine line : lyrics.getLines().subList(0, Math.min(3, lyrics.getLines().size()))) {
                    StringBuilder words = new StringBuilder();
                    for (LyricWord word : line.getWords()) {
                        words.append(" [").append(word.getStartMs()).append('-').append(word.getEndMs()).append(' ').append(word.getText().trim()).append(']');
                    }
                    Main.out.println("  " + line.getStartMs() + "-" + line.getEndMs() + " " + line.getText() + " |" + words);
                }
            }
            if (server != null) {
                for (String request : server.takeRequests()) Main.out.println("  asked " + request);
            }
        });
    }
}
