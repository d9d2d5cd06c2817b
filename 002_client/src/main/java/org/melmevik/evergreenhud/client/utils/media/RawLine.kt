package org.melmevik.evergreenhud.client.utils.media

/** One timed line with its words, as parsed. */
internal class RawLine(
    val startMs: Long,
    val endMs: Long?,
    val text: String,
    val words: List<RawWord>
)
