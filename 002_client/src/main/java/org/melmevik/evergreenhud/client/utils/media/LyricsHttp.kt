package org.melmevik.evergreenhud.client.utils.media

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.net.URLEncoder
import java.text.Normalizer

/** Lyrics sites known to [LyricsService], in the default order they are tried. */
val PROVIDERS = arrayOf("lrclib.net", "lrc.red", "KuGou")

/**
 * Points the lyrics hosts at another server, e.g. `http://127.0.0.1:8080`: then
 * `https://lrclib.net/api/search?q=x` is fetched as `http://127.0.0.1:8080/lrclib.net/api/search?q=x`.
 * Only loopback servers are taken.
 */
private const val HOST_PROPERTY = "evergreenhud.lyrics.host"
private const val TIMEOUT_MS = 5_000

private fun hostFor(url: String): String {
    val base = System.getProperty(HOST_PROPERTY)?.trimEnd('/') ?: return url
    val to = URI(base)
    require(to.host != null && InetAddress.getByName(to.host).isLoopbackAddress) { "$HOST_PROPERTY must be a loopback address: $base" }
    val from = URI(url)
    return base + "/" + from.host + from.rawPath + (from.rawQuery?.let { "?$it" } ?: "")
}

/** GETs [url] and returns its body; throws on a network error or a non-2xx answer. */
internal fun fetchText(url: String): String {
    val connection = URI(hostFor(url)).toURL().openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        connection.setRequestProperty("User-Agent", "lyrics-lookup/1.0")
        connection.setRequestProperty("Accept", "application/json, text/plain, */*")
        val code = connection.responseCode
        if (code !in 200..299) throw IOException("HTTP $code for $url")
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    } finally {
        connection.disconnect()
    }
}

/** GETs [url] and parses its body as JSON; throws like [fetchText] and on malformed JSON. */
internal fun fetchJson(url: String): JsonElement = JsonParser.parseString(fetchText(url))

/** A query value, URL-encoded as UTF-8. */
internal fun encode(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)

/** A primitive member (numbers too) as a string; null when missing, JSON null, not a primitive or "". */
internal fun JsonObject.string(name: String): String? {
    val value = get(name) ?: return null
    return if (value.isJsonPrimitive) value.asString.takeIf { it.isNotEmpty() } else null
}

private val DIACRITICS = Regex("\\p{M}+")
private val NOT_ALNUM = Regex("[^\\p{L}\\p{N}]+")

/** Canonical form for comparing names: lower case, no accents, only letters and digits. */
internal fun normalize(s: String): String =
    Normalizer.normalize(s, Normalizer.Form.NFD).replace(DIACRITICS, "").lowercase().replace(NOT_ALNUM, "")

// A bracketed part naming a video/audio kind, e.g. "(Official Music Video)", "[Lyrics]", "(HD)".
private val BRACKET_EXTRAS = Regex(
    "(?i)\\s*[(\\[【]([^)\\]】]*\\b(official|video|audio|lyrics?|visuali[sz]er|hd|hq|4k|remaster(ed)?|m/?v|explicit|clean)\\b[^)\\]】]*)[)\\]】]"
)
// A trailing "- Remastered 2011", "| Official Video" or "// Lyric Video" part.
private val TRAILING_EXTRAS = Regex(
    "(?i)\\s+(-|\\||//)\\s+([^-|]*\\b(official|video|audio|lyrics?|visuali[sz]er|remaster(ed)?)\\b[^-|]*)$"
)
private val SPACES = Regex("\\s+")

/** Removes extras like "(Official Video)" or "- Remastered 2011"; the trimmed title when nothing is left. */
fun cleanTitle(title: String): String {
    val cleaned = title.replace(BRACKET_EXTRAS, "").replace(TRAILING_EXTRAS, "").replace(SPACES, " ").trim()
    return cleaned.ifEmpty { title.trim() }
}

// "(Clean)", "[Radio Edit]", "- Censored Version": only as a tag, so a song called "Clean" is not one.
private val CLEAN_TAG = Regex(
    "(?i)([(\\[][^)\\]]*|\\s[-|]\\s[^-|]*)\\b(clean|radio edit|radio version|censored|edited|family friendly)\\b"
)

/** Whether the title marks a clean or radio version, so non-explicit lyrics are preferred. */
internal fun wantsClean(title: String): Boolean = CLEAN_TAG.containsMatchIn(title)

/** Words that make lyrics explicit. */
internal val PROFANITY = Regex(
    "(?i)\\b(fuck\\w*|motherfuck\\w*|shit\\w*|bullshit|bitch\\w*|cunt\\w*|asshole\\w*|dick|pussy|whore\\w*|slut\\w*)\\b"
)
