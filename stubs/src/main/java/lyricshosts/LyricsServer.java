/*
 * Stand-in for the three lyrics hosts (lrclib.net, lrc.red, lyrics.kugou.com), which can't be had
 * here: a small HTTP server on a loopback address that answers their request formats from the lyrics
 * files in one folder. The lyrics code reaches it through the `evergreenhud.lyrics.host` system
 * property, which turns `https://<host>/<path>?<query>` into `http://127.0.0.1:<port>/<host>/<path>?<query>`.
 *
 * Files: `*.lrc` (LRC, served by lrclib.net as syncedLyrics), `*.lyricsfile.yaml` (served by lrclib.net
 * as lyricsfile and by lrc.red), `*.krc` (KRC text, served by KuGou in KRC payload form: `krc1`, then
 * zlib data XORed with the cycled 16-byte key, base64 in JSON). Title, artist and length come from the
 * file's tags (`[ti:]`/`[ar:]`/`[length:m:ss]`/`[total:ms]`, or `title:`/`artist:`/`duration:`/`isrc:`),
 * else from a file name "Artist - Title".
 */
package lyricshosts;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.Deflater;

public final class LyricsServer {
    private static final int[] KRC_KEY = {64, 71, 97, 119, 94, 50, 116, 71, 81, 54, 49, 45, 206, 210, 110, 105};
    private static final Pattern LRC_TAG = Pattern.compile("(?m)^\\s*\\[(ti|ar|length|total):\\s*([^\\]]*)]");
    private static final Pattern YAML_TAG = Pattern.compile("(?m)^(title|artist|duration|isrc):\\s*\"?([^\"\\n]*?)\"?\\s*$");

    /** One lyrics file with what the searches match on. */
    private record Entry(int id, String kind, String title, String artist, Double seconds, String isrc, String text) {
        String accessKey() {
            return Integer.toHexString((title + "\0" + artist).hashCode());
        }
    }

    private final HttpServer http;
    private final List<Entry> entries = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();

    private LyricsServer(Path folder, int port) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.sorted().toList()) {
                String name = file.getFileName().toString();
                String kind = name.endsWith(".lyricsfile.yaml") ? "lyricsfile" : name.endsWith(".lrc") ? "lrc" : name.endsWith(".krc") ? "krc" : null;
                if (kind == null) continue;
                String text = Files.readString(file, StandardCharsets.UTF_8);
                Map<String, String> tags = new HashMap<>();
                Matcher m = (kind.equals("lyricsfile") ? YAML_TAG : LRC_TAG).matcher(text);
                while (m.find()) tags.putIfAbsent(m.group(1), m.group(2).trim());
                String base = name.substring(0, name.indexOf('.'));
                int dash = base.indexOf(" - ");
                String title = tags.getOrDefault("ti", tags.getOrDefault("title", dash < 0 ? base : base.substring(dash + 3)));
                String artist = tags.getOrDefault("ar", tags.getOrDefault("artist", dash < 0 ? "" : base.substring(0, dash)));
                int id = entries.size() + 1;
                entries.add(new Entry(id, kind, title, artist, seconds(tags), tags.getOrDefault("isrc", String.format("ZZ%010d", id)), text));
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::answer);
        // The dispatcher thread takes the daemon state of the thread that starts it: a daemon, so
        // the server never keeps the program alive.
        Thread starter = new Thread(http::start, "lyrics hosts start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Serves [folder] on 127.0.0.1 at [port] (0: any free port). */
    public static LyricsServer start(Path folder, int port) throws IOException {
        return new LyricsServer(folder, port);
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int files() {
        return entries.size();
    }

    public void stop() {
        http.stop(0);
    }

    /** The requests answered since the last call, as `<host>/<path>?<query>`. */
    public synchronized List<String> takeRequests() {
        List<String> out = new ArrayList<>(requests);
        requests.clear();
        return out;
    }

    private static Double seconds(Map<String, String> tags) {
        try {
            if (tags.containsKey("duration")) return Double.parseDouble(tags.get("duration"));
            if (tags.containsKey("total")) return Long.parseLong(tags.get("total")) / 1000.0;
            if (tags.containsKey("length")) {
                String[] ms = tags.get("length").split(":");
                return Integer.parseInt(ms[0].trim()) * 60 + Double.parseDouble(ms[1].trim());
            }
        } catch (RuntimeException ignored) {
            // an unreadable length is an unknown one
        }
        return null;
    }

    /** The KRC payload of [text]: `krc1`, then its zlib data XORed with the cycled key. */
    public static byte[] krcPayload(String text) {
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("krc1".getBytes(StandardCharsets.ISO_8859_1));
        byte[] buffer = new byte[8192];
        int index = 0;
        while (!deflater.finished()) {
            int n = deflater.deflate(buffer);
            for (int i = 0; i < n; i++, index++) out.write(buffer[i] ^ KRC_KEY[index % KRC_KEY.length]);
        }
        deflater.end();
        return out.toByteArray();
    }

    private static String norm(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "");
    }

    /** Every word of [query] occurs in [in] (fuzzy, as the real searches are); a missing query matches. */
    private static boolean has(String in, String query) {
        if (query == null) return true;
        String hay = norm(in);
        for (String word : query.split("\\s+")) {
            if (!hay.contains(norm(word))) return false;
        }
        return true;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String raw = exchange.getRequestURI().getRawQuery();
        synchronized (this) {
            // The real hosts give the caller no list of the requests they answered; this record,
            // read through takeRequests, exists only in this server.
            requests.add(path.substring(1) + (raw == null ? "" : "?" + raw));
        }
        Map<String, String> q = query(raw);
        Object body = switch (path) {
            case "/lrclib.net/api/search" -> lrclib(q);
            case "/lrc.red/search.json" -> lrcRed(q.get("q"));
            case "/lyrics.kugou.com/search" -> kugouSearch(q.get("keyword"));
            case "/lyrics.kugou.com/download" -> kugouDownload(q.get("id"), q.get("accesskey"));
            default -> path.startsWith("/lrc.red/s/") && path.endsWith(".lyricsfile.yaml")
                ? lrcRedFile(path.substring("/lrc.red/s/".length(), path.length() - ".lyricsfile.yaml".length())) : null;
        };
        byte[] bytes = body == null ? "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8)
            : (body instanceof String s ? s : new Gson().toJson(body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body instanceof String ? "text/yaml; charset=utf-8" : "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonArray lrclib(Map<String, String> q) {
        JsonArray out = new JsonArray();
        for (Entry e : entries) {
            if (e.kind.equals("krc")) continue;
            if (!has(e.title, q.get("track_name")) || !has(e.artist, q.get("artist_name")) || !has(e.artist + " " + e.title, q.get("q"))) continue;
            // Each hit here lacks the albumName, plainLyrics and instrumental fields that
            // lrclib.net's search results carry.
            JsonObject o = new JsonObject();
            o.addProperty("id", e.id);
            o.addProperty("trackName", e.title);
            o.addProperty("artistName", e.artist);
            o.addProperty("duration", e.seconds);
            o.addProperty("syncedLyrics", e.kind.equals("lrc") ? e.text : null);
            o.addProperty("lyricsfile", e.kind.equals("lyricsfile") ? e.text : null);
            o.addProperty("hasWordSync", e.kind.equals("lyricsfile") && e.text.contains("words:"));
            out.add(o);
        }
        return out;
    }

    private JsonObject lrcRed(String q) {
        JsonArray hits = new JsonArray();
        for (Entry e : entries) {
            if (!e.kind.equals("lyricsfile") || !has(e.artist + " " + e.title, q)) continue;
            JsonObject hit = new JsonObject();
            hit.addProperty("title", e.title);
            hit.addProperty("artist", e.artist);
            hit.addProperty("duration", e.seconds == null ? null : String.valueOf(e.seconds));
            hit.addProperty("isrc", e.isrc);
            hits.add(hit);
        }
        JsonObject out = new JsonObject();
        out.add("hits", hits);
        return out;
    }

    private String lrcRedFile(String isrc) {
        return entries.stream().filter(e -> e.kind.equals("lyricsfile") && e.isrc.equals(isrc)).map(Entry::text).findFirst().orElse(null);
    }

    private JsonObject kugouSearch(String keyword) {
        JsonArray candidates = new JsonArray();
        for (Entry e : entries) {
            if (!e.kind.equals("krc") || !has(e.artist + " " + e.title, keyword)) continue;
            JsonObject c = new JsonObject();
            c.addProperty("id", String.valueOf(e.id));
            c.addProperty("accesskey", e.accessKey());
            c.addProperty("song", e.title);
            c.addProperty("singer", e.artist);
            c.addProperty("duration", e.seconds == null ? null : Math.round(e.seconds * 1000));
            candidates.add(c);
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", 200);
        out.add("candidates", candidates);
        return out;
    }

    private JsonObject kugouDownload(String id, String key) {
        for (Entry e : entries) {
            if (e.kind.equals("krc") && String.valueOf(e.id).equals(id) && e.accessKey().equals(key)) {
                JsonObject out = new JsonObject();
                out.addProperty("status", 200);
                out.addProperty("fmt", "krc");
                out.addProperty("content", Base64.getEncoder().encodeToString(krcPayload(e.text)));
                return out;
            }
        }
        return null;
    }
}
