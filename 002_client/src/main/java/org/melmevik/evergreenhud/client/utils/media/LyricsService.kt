package org.melmevik.evergreenhud.client.utils.media

import com.google.gson.JsonObject
import org.melmevik.oneconfig.utils.v1.dsl.runAsync
import kotlin.math.abs

/**
 * Looks up timed lyrics for the playing track from the configured providers.
 */
internal object LyricsService {
    private const val API = "https://lrclib.net/api/search"
    // Results further off from the playing track's length than this (seconds) are dropped.
    private const val MAX_DURATION_DIFF_S = 8.0
    // Scoring weights for lrclib results; see score().
    private const val NO_MATCH = Int.MIN_VALUE
    private const val SYNCED = 1000
    private const val WORD_SYNCED = 2000
    private const val ARTIST_MATCH = 300
    private const val EXACT_TITLE = 100
    private const val DURATION_PENALTY = 20 // per second of difference
    // Assumed difference (seconds) when either duration is unknown.
    private const val UNKNOWN_DURATION_PENALTY_S = 4.0
    private val TOPIC_SUFFIX = Regex("(?i)\\s*(?:-\\s*topic|vevo)$")
    private val DASHED_TITLE = Regex("(.+?)\\s+[-\u2013\u2014]\\s+(.+)")
    // Delay before a lookup that failed with an error is tried again.
    private const val RETRY_MS = 30_000L

    @Volatile private var key: String? = null
    @Volatile private var retryAt: Long = Long.MAX_VALUE
    @Volatile var current: Lyrics? = null
        private set
    @Volatile private var lastInfoKey: InfoKey? = null

    /**
     * Ordered sources to try. Setting a different list makes the next
     * [lyricsFor] call look the track up again.
     */
    @Volatile var providers: List<String> = PROVIDERS.toList()
        set(value) {
            // Assigning an equal list keeps the current result instead of forcing a new lookup.
            if (value == field) return
            field = value
            key = null
        }

    /**
     * Remembers the key of the last [MediaInfo] instance, so repeated calls
     * with the same object don't build the string again.
     */
    private fun keyOf(info: MediaInfo): String {
        // Compared by identity, so an equal but different MediaInfo instance builds the key again.
        lastInfoKey?.let { if (it.info === info) return it.key }
        // The NUL separator keeps ("a b", "c") and ("a", "b c") from producing the same key.
        val key = "${info.title}\u0000${info.artist}"
        lastInfoKey = InfoKey(info, key)
        return key
    }

    /**
     * Lyrics for [info], or null when no track is open, the lookup is still
     * running, or none were found. A changed track starts a new lookup in the
     * background.
     */
    fun lyricsFor(info: MediaInfo?): Lyrics? {
        val trackKey = info?.let(::keyOf)
        synchronized(this) {
            // Same track: keep the result, unless the last lookup failed with
            // an error and its retry delay has passed.
            if (trackKey == key && (current != null || System.currentTimeMillis() < retryAt)) return current
            // Track changed (or retry due): forget the old result and look up again.
            key = trackKey
            current = null
            retryAt = Long.MAX_VALUE
        }
        // With no track the key is now null, so later null calls return immediately.
        if (info == null) return null
        runAsync {
            // A thrown search counts as a failed lookup, so a null result with failed set arms the
            // retry delay below.
            val (result, failed) = runCatching { search(info) { key == trackKey } }.getOrDefault(null to true)
            synchronized(this) {
                // Only write the result this call asked for: if the key has
                // already moved on to a different track, discard instead of
                // clobbering a newer search's outcome.
                if (key != trackKey) return@runAsync
                current = result
                if (result == null && failed) retryAt = System.currentTimeMillis() + RETRY_MS
            }
        }
        // A new lookup never answers this call; its result shows up on a later call.
        return null
    }

    private fun search(info: MediaInfo, stillWanted: () -> Boolean): Pair<Lyrics?, Boolean> {
        val wanted = wantedTracks(info)
        if (wanted.isEmpty()) return null to false
        // Only the dashed split can carry a different artist, so this takes it when present. For
        // "Band - Song" on a "Some Channel" upload, the lookup uses ("Song", "Band").
        val (title, artist) = wanted.firstOrNull { it.second != wanted.first().second } ?: wanted.first()
        val cleanPreferred = wantsClean(info.title)
        // Clean titles prefer non-explicit lyrics; otherwise explicit or word-synced ones.
        val prefer: (Lyrics) -> Boolean = { lyrics ->
            if (cleanPreferred) !lyrics.explicit else lyrics.explicit || lyrics.wordSynced
        }
        // An IO failure is *not* the same as "no lyrics exist": report it
        // upward so the retry path engages.
        var threw = false

        var best: Lyrics? = null
        for (provider in providers) {
            // Returning here is harmless because the caller discards results once the key has
            // moved on.
            if (!stillWanted()) return null to false
            val found = runCatching {
                when (provider) {
                    "KuGou" -> KuGou.search(info, title, artist, prefer)
                    "lrc.red" -> LrcRed.search(info, title, artist, prefer)
                    "lrclib.net" -> searchLrclib(info, wanted, prefer)
                    else -> null
                }
            }.onFailure { threw = true }.getOrNull()?.from(provider) ?: continue
            // Rank 3 is the highest possible (preferred 2 plus word-synced 1), so no later
            // provider can beat it.
            if (rank(prefer, found) == 3) return found to threw
            best = if (best == null || rank(prefer, found) > rank(prefer, best)) found else best
        }
        return best to threw
    }

    private fun searchLrclib(
        info: MediaInfo,
        wanted: List<Pair<String, String>>,
        prefer: (Lyrics) -> Boolean,
    ): Lyrics? {
        // Keyed by id and filled with putIfAbsent, so a result seen by several queries is kept
        // once in first-seen order.
        val results = linkedMapOf<String, JsonObject>()
        wanted.forEach { (title, artist) ->
            addResults(results, query("track_name" to title, "artist_name" to artist))
        }
        // Fall back to free-text searches when the exact lookups found nothing
        // word-synced, then nothing synced at all.
        if (results.bestScore(wanted, info) < WORD_SYNCED) {
            wanted.first().let { addResults(results, query("q" to "${it.second} ${it.first}")) }
        }
        if (results.bestScore(wanted, info) == NO_MATCH) {
            addResults(results, query("q" to wanted.first().first))
        }

        return results.values
            .mapNotNull { result -> score(result, wanted, info).takeIf { it > NO_MATCH }?.let { result to it } }
            .sortedByDescending { it.second }
            .asSequence()
            .map { (result, _) ->
                // Prefer the lyricsfile when it is word-synced or there is no
                // synced LRC; otherwise the LRC, then any lyricsfile.
                (result.string("lyricsfile")?.let(::parseLyricsfile)?.takeIf { it.wordSynced || result.string("syncedLyrics") == null })
                    ?: result.string("syncedLyrics")?.let(::parseLrc)
                    ?: result.string("lyricsfile")?.let(::parseLyricsfile)
            }
            .pick(prefer)
    }

    /** [NO_MATCH] when `result` can't be used (no matching title, no synced lyrics, or too far off in duration). */
    private fun score(result: JsonObject, wanted: List<Pair<String, String>>, info: MediaInfo): Int {
        val found = normalize(result.string("trackName") ?: return NO_MATCH)
        val foundArtist = normalize(result.string("artistName").orEmpty())
        val matches = wanted.filter { (plainTitle, _) ->
            val plain = normalize(plainTitle)
            // Containment works both ways, so "song" matches "song (remix)". An empty title is
            // skipped because it would be contained in every name.
            plain.isNotEmpty() && (plain == found || found.contains(plain) || plain.contains(found))
        }.ifEmpty { return NO_MATCH }
        if (result.string("syncedLyrics") == null && result.string("lyricsfile") == null) return NO_MATCH
        val duration = result.double("duration")
        // Example: a duration of 200.5 against lengthMs 195000 gives a difference of 5.5 s. That
        // is kept and costs 110 points.
        val durationDiff = duration?.takeIf { info.lengthMs > 0L }?.let { abs(it - info.lengthMs / 1000.0) }
        if (durationDiff != null && durationDiff > MAX_DURATION_DIFF_S) return NO_MATCH

        var score = SYNCED
        // Word-synced lyrics rank above line-synced ones.
        if (result.bool("hasWordSync")) score += WORD_SYNCED
        // The best of the matching wanted pairs counts.
        score += matches.maxOf { match ->
            val plainArtist = normalize(match.second)
            // Both sides must be non-empty, since an empty string is contained in every artist.
            (if (plainArtist.isNotEmpty() && (foundArtist.contains(plainArtist) || plainArtist.contains(foundArtist)) && foundArtist.isNotEmpty()) {
                ARTIST_MATCH
            } else 0) + (if (normalize(match.first) == found) EXACT_TITLE else 0)
        }
        // Example: 1000 + 2000 + 300 + 100 - 110 = 3290. With an unknown duration the penalty is 4
        // * 20 = 80.
        score -= ((durationDiff ?: UNKNOWN_DURATION_PENALTY_S) * DURATION_PENALTY).toInt()
        return score
    }

    private fun wantedTracks(info: MediaInfo): List<Pair<String, String>> {
        // Keeps only the first credited artist, e.g. "Band & Other" becomes "Band" and "Band -
        // Topic" becomes "Band".
        val artist = info.artist.split(", ", " & ", " x ", " feat. ", " ft. ")
            .first()
            .replace(TOPIC_SUFFIX, "")
            .trim()
        val cleanedTitle = cleanTitle(info.title)
        // A set, so when cleaning leaves the title unchanged only one entry remains.
        val tracks = linkedSetOf(cleanedTitle to artist, info.title to artist)
        val dashed = DASHED_TITLE.matchEntire(cleanedTitle)
        if (dashed != null) {
            // The groups are swapped, because the pair is title to artist.
            tracks.add(dashed.groupValues[2].trim() to dashed.groupValues[1].trim())
        }
        return tracks.filter { it.first.isNotBlank() }
    }

    private fun query(vararg params: Pair<String, String>): List<JsonObject> {
        // A blank value can't give a useful search; skip the request.
        if (params.any { it.second.isBlank() }) return emptyList()
        val url = params.joinToString("&", prefix = "$API?") { (name, value) ->
            "$name=${encode(value)}"
        }
        return fetchJson(url).asJsonArray.map { it.asJsonObject }
    }

    private fun addResults(results: MutableMap<String, JsonObject>, payload: List<JsonObject>) {
        // Items without an id are dropped.
        payload.forEach { item -> item["id"]?.let { results.putIfAbsent(it.toString(), item) } }
    }

    private fun Map<String, JsonObject>.bestScore(wanted: List<Pair<String, String>>, info: MediaInfo): Int =
        values.maxOfOrNull { score(it, wanted, info) } ?: NO_MATCH

    /** Higher is better: a preferred match counts most, word timing breaks ties. */
    private fun rank(prefer: (Lyrics) -> Boolean, lyrics: Lyrics): Int =
        (if (prefer(lyrics)) 2 else 0) + (if (lyrics.wordSynced) 1 else 0)

    private fun JsonObject.double(name: String): Double? {
        val value = get(name) ?: return null
        // A missing or non-numeric duration counts as unknown and gets the fixed penalty.
        return if (value.isJsonPrimitive && value.asJsonPrimitive.isNumber) value.asDouble else null
    }
    private fun JsonObject.bool(name: String): Boolean {
        val value = get(name) ?: return false
        return value.isJsonPrimitive && value.asJsonPrimitive.isBoolean && value.asBoolean
    }

    private class InfoKey(val info: MediaInfo, val key: String)
}
