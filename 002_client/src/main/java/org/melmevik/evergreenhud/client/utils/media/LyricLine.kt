package org.melmevik.evergreenhud.client.utils.media

/** One lyric row; [words] are its timed word units. */
internal data class LyricLine(val startMs: Long, val endMs: Long, val words: List<LyricWord>) {

	/** Full line text, joined from [words]. */
	val text: String get() = words.joinToString("") { it.text }
}
