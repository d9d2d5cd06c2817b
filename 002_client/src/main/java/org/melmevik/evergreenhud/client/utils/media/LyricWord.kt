package org.melmevik.evergreenhud.client.utils.media

/** One karaoke word: its text plus the span it is sung over. */
internal data class LyricWord(val text: String, val startMs: Long, val endMs: Long)
