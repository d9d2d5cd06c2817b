/*
 * Looks up timed lyrics for a track on the KuGou lyrics service: a keyword search returns
 * candidates, which are filtered by title and length, then downloaded, Base64-decoded, decrypted
 * and parsed. The results form a lazy sequence, so a download only happens when pick asks for the
 * next item.
 */
package org.melmevik.evergreenhud.client.utils.media

import com.google.gson.JsonObject
import java.util.Base64
import kotlin.math.abs

internal object KuGou {
    private const val SEARCH = "https://lyrics.kugou.com/search"
    private const val DOWNLOAD = "https://lyrics.kugou.com/download"
    /**
     * Tolerance for length mismatches; for a 200000 ms track, candidates from 192000 to 208000 ms
     * pass.
     */
    private const val MAX_DURATION_DIFF_MS = 8_000L

    fun search(info: MediaInfo, title: String, artist: String, prefer: (Lyrics) -> Boolean): Lyrics? {
        val keyword = if (artist.isBlank()) title else "$artist - $title"
        // The duration parameter is sent only when the track length is positive.
        val duration = if (info.lengthMs > 0) "&duration=${info.lengthMs}" else ""
        val search = fetchJson("$SEARCH?ver=1&man=yes&client=pc&keyword=${encode(keyword)}$duration")
            .asJsonObject.getAsJsonArray("candidates") ?: return null

        val wanted = normalize(title)
        val candidates = search.map { it.asJsonObject }
            .filter { candidate ->
                val song = normalize(candidate.string("song").orEmpty())
                // Empty titles are rejected because an empty string is contained in every title.
                song.isNotEmpty() && (song.contains(wanted) || wanted.contains(song))
            }.filter { candidate ->
                val candidateLength = candidate.string("duration")?.toLongOrNull()
                // A candidate is kept when either length is unknown or unparseable.
                info.lengthMs <= 0 || candidateLength == null ||
                    abs(candidateLength - info.lengthMs) <= MAX_DURATION_DIFF_MS
            }

        // a failed download just skips that candidate
        return candidates.asSequence().map { runCatching { download(it, title, artist) }.getOrNull() }.pick(prefer, 3)
    }

    // downloads and decrypts one candidate's KRC lyrics
    private fun download(candidate: JsonObject, title: String, artist: String): Lyrics? {
        val id = candidate.string("id") ?: return null
        val key = candidate.string("accesskey") ?: return null

        val file = fetchJson("$DOWNLOAD?ver=1&client=pc&id=${encode(id)}&accesskey=${encode(key)}&fmt=krc&charset=utf8")
            .asJsonObject
        // Missing content yields null for this candidate only.
        val encrypted = Base64.getDecoder().decode(file.string("content") ?: return null)
        return parseKrc(decryptKrc(encrypted), title, artist)
    }
}
