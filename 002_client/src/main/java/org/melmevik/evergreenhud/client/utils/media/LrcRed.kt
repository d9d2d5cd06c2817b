package org.melmevik.evergreenhud.client.utils.media

import kotlin.math.abs

/**
 * Community lyrics index (`lrc.red`), resolved via search by track/artist.
 */
internal object LrcRed {

	private const val API = "https://lrc.red"

	// Reject hits whose length is clearly a different recording (remix/extended/different edit).
	private const val MAX_DURATION_DIFF_S = 8.0

	/** Searches lrc.red by track/artist and probes the title-matching, length-plausible hits;
	 *  hits without a plain alphanumeric ISRC or whose lyricsfile fails to load yield no lyrics. */
	fun search(info: MediaInfo, title: String, artist: String, prefer: (Lyrics) -> Boolean): Lyrics? {
		val q = "$artist $title".trim()
		val hits = fetchJson("$API/search.json?q=${encode(q)}")
			.asJsonObject.getAsJsonArray("hits") ?: return null
		val wantedTitle = normalize(title)
		// A length of zero or less skips the duration check; 200000 ms keeps hits listed at
		// 192–208 s, plus hits with no parseable duration.
		val durationMs = info.lengthMs
		val matches = hits.map { it.asJsonObject }
			.filter { hit -> // search returns fuzzy hits, keep real title matches
				val hitTitle = normalize(hit.string("title") ?: "")
				// An empty hit title is rejected because it is contained in every title; an empty
				// wanted title still matches every non-empty hit.
				hitTitle.isNotEmpty() && (hitTitle.contains(wantedTitle) || wantedTitle.contains(hitTitle))
			}
			.filter { hit -> // never probe a hit whose length is clearly a different recording
				durationMs <= 0 || hit.string("duration")?.toDoubleOrNull()
					?.let { abs(it - durationMs / 1000.0) <= MAX_DURATION_DIFF_S } ?: true
			}
		return matches
			.asSequence()
			.map { hit ->
				val isrc = hit.string("isrc")?.takeIf { it.all(Char::isLetterOrDigit) } ?: return@map null
				runCatching { parseLyricsfile(fetchText("$API/s/$isrc.lyricsfile.yaml")) }.getOrNull()
			}
			.pick(prefer, limit = 3)
	}
}
