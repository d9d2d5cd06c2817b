package org.melmevik.evergreenhud.client.utils.media

/** A track's resolved lyrics: its [lines] plus whether the data is [wordSynced]; [source] labels
 * where they came from. */
internal class Lyrics(
	val lines: List<LyricLine>,
	val wordSynced: Boolean,
	val source: String = "",
) {

	/** Whether any line matches [PROFANITY], computed lazily. */
	val explicit: Boolean by lazy { lines.any { PROFANITY.containsMatchIn(it.text) } }

	/** Index of the line active at [positionMs]; -1 before the first line. */
	fun lineAt(positionMs: Long): Int = lines.indexOfLast { it.startMs <= positionMs }

	/** Same line data re-labelled to [source]. */
	fun from(source: String): Lyrics = Lyrics(lines, wordSynced, source)
}
