package org.melmevik.evergreenhud.client.utils.media

import java.util.zip.Inflater

/**
 * Looks at no more than [limit] found lyrics, lazily (each may be a download): the first one that is
 * preferred and word-synced wins at once, else the best by preference then word timing, else null.
 */
internal fun Sequence<Lyrics?>.pick(prefer: (Lyrics) -> Boolean, limit: Int = 5): Lyrics? {
    var best: Lyrics? = null
    var bestRank = -1
    for (lyrics in filterNotNull().take(limit)) {
        val rank = (if (prefer(lyrics)) 2 else 0) + (if (lyrics.wordSynced) 1 else 0)
        if (rank == 3) return lyrics
        if (rank > bestRank) { best = lyrics; bestRank = rank }
    }
    return best
}

// Line-only lyrics: a line lasts until the next one, but no longer than this estimate.
private const val LINE_BASE_MS = 1_000L
private const val BEAT_MS = 600L
private val BEAT = Regex("[\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}]\\s*|[^\\s\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}]+\\s*")

/** Splits a line's text into words (one per CJK character), weighted by letters and the pause after punctuation. */
private fun beats(text: String): List<Beat> = BEAT.findAll(text.trimStart()).map { m ->
    val word = m.value.trimEnd()
    val pause = when (word.last()) { ',', ';', ':', '，', '、' -> 2.0; '.', '!', '?', '。', '！', '？' -> 3.0; else -> 0.0 }
    Beat(m.value, word.length + 1.0, pause)
}.toList()

/**
 * Turns parsed lines into [Lyrics]: sorted by start; blank lines only end the line before them; missing
 * ends filled (word end = next word's start or the line end; line end = its own, its last word's, or the
 * next line's start capped at an estimate); lines without word times get words spread over the line by
 * their [Beat]s. Every word ends after it starts. Null when no line has text; word-synced when every line
 * came with word times.
 */
internal fun buildLyrics(raw: List<RawLine>): Lyrics? {
    val sorted = raw.sortedBy { it.startMs }
    val lines = ArrayList<LyricLine>()
    var allWords = true
    for ((i, line) in sorted.withIndex()) {
        if (line.text.isBlank() && line.words.all { it.text.isBlank() }) continue
        val start = line.startMs
        val next = sorted.subList(i + 1, sorted.size).firstOrNull { it.startMs > start }?.startMs
        if (line.words.isNotEmpty()) {
            val words = line.words.sortedBy { it.startMs }
            val last = words.last()
            val end = line.endMs ?: last.endMs ?: minOf(next ?: Long.MAX_VALUE, last.startMs + BEAT_MS)
            val texts = spaced(line.text, words.map { it.text })
            val built = words.mapIndexed { w, word ->
                val from = word.startMs
                val text = if (w == words.lastIndex) texts[w].trimEnd() else texts[w]
                LyricWord(text, from, maxOf(word.endMs ?: words.getOrNull(w + 1)?.startMs ?: end, from + 1))
            }
            lines += LyricLine(start, maxOf(end, built.last().endMs, start + 1), built)
        } else {
            allWords = false
            val beats = beats(line.text)
            val estimate = start + LINE_BASE_MS + BEAT_MS * beats.size
            val end = maxOf(line.endMs ?: minOf(next ?: estimate, estimate), start + beats.size)
            val total = beats.sumOf { it.length + it.pauseAfter }
            var at = 0.0
            val span = end - start
            val built = beats.map { beat ->
                val from = start + (span * at / total).toLong()
                at += beat.length
                val to = start + (span * at / total).toLong()
                at += beat.pauseAfter
                LyricWord(beat.text, from, maxOf(to, from + 1))
            }
            lines += LyricLine(start, maxOf(end, built.last().endMs), built)
        }
    }
    return if (lines.isEmpty()) null else Lyrics(lines, allWords)
}

/**
 * Word texts given the line's text: each takes the spaces that follow it there (YAML or LRC may drop them),
 * and drops leading spaces that the word before already took (KRC words may carry them).
 */
private fun spaced(text: String, words: List<String>): List<String> {
    var pos = 0
    return words.map { word ->
        val core = word.trim()
        val at = if (core.isEmpty()) -1 else text.indexOf(core, pos)
        if (at < 0) return@map word
        val own = if (at > 0 && at == pos && text[at - 1].isWhitespace()) word.trimStart() else word
        var end = at + core.length
        while (end < text.length && text[end].isWhitespace()) end++
        pos = end
        if (own.endsWith(' ')) own else own.trimEnd() + text.substring(at + core.length, end)
    }
}

private val LRC_TIME = Regex("(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?")
private val LRC_LINE_TAG = Regex("^\\s*\\[(\\d+:\\d{1,2}(?:[.:]\\d{1,3})?)]")
private val LRC_WORD_TAG = Regex("<(\\d+:\\d{1,2}(?:[.:]\\d{1,3})?)>")
private val LRC_OFFSET = Regex("^\\s*\\[offset:\\s*([+-]?\\d+)\\s*]", RegexOption.IGNORE_CASE)

private fun lrcMs(tag: String): Long {
    val (m, s, f) = LRC_TIME.matchEntire(tag)!!.destructured
    return m.toLong() * 60_000 + s.toLong() * 1_000 + f.padEnd(3, '0').toLong()
}

/**
 * LRC: `[mm:ss.xx]text` lines (several time tags repeat a line; `[offset:ms]` moves all lines earlier),
 * with Enhanced LRC `<mm:ss.xx>` word tags, where a tag with no text after it ends the word before.
 * Null when no timed line has text.
 */
internal fun parseLrc(text: String): Lyrics? {
    var offset = 0L
    val raw = ArrayList<RawLine>()
    for (source in text.removePrefix("\uFEFF").lines()) {
        LRC_OFFSET.find(source)?.let { offset = it.groupValues[1].toLong() }
        var rest = source
        val starts = ArrayList<Long>()
        while (true) {
            val tag = LRC_LINE_TAG.find(rest) ?: break
            starts += lrcMs(tag.groupValues[1])
            rest = rest.substring(tag.range.last + 1)
        }
        if (starts.isEmpty()) continue
        // Word tags are absolute; a repeated line moves them along with its own start.
        val tags = LRC_WORD_TAG.findAll(rest).toList()
        val plain = rest.replace(LRC_WORD_TAG, "").trim()
        for (start in starts) {
            val shift = start - (tags.firstOrNull()?.let { lrcMs(it.groupValues[1]) } ?: start)
            val words = ArrayList<RawWord>()
            val lead = if (tags.isEmpty()) "" else rest.substring(0, tags[0].range.first).trimStart()
            if (lead.isNotBlank()) words += RawWord(lead, start - offset)
            for ((k, tag) in tags.withIndex()) {
                val at = lrcMs(tag.groupValues[1]) + shift - offset
                val word = rest.substring(tag.range.last + 1, tags.getOrNull(k + 1)?.range?.first ?: rest.length)
                if (word.isBlank()) {
                    // An end tag: the word before ends here.
                    words.removeLastOrNull()?.let { words += RawWord(it.text + word, it.startMs, at) }
                } else {
                    words += RawWord(if (words.isEmpty()) word.trimStart() else word, at)
                }
            }
            raw += RawLine(start - offset, null, plain, words)
        }
    }
    return buildLyrics(raw)
}

private val KRC_KEY = intArrayOf(64, 71, 97, 119, 94, 50, 116, 71, 81, 54, 49, 45, 206, 210, 110, 105)

/** A KRC payload (`krc1`, then zlib data XORed with a cycled 16-byte key) as text; throws when it is not one. */
internal fun decryptKrc(bytes: ByteArray): String {
    require(bytes.size > 4 && String(bytes, 0, 4, Charsets.ISO_8859_1) == "krc1") { "not a KRC payload" }
    val data = ByteArray(bytes.size - 4) { (bytes[it + 4].toInt() xor KRC_KEY[it % KRC_KEY.size]).toByte() }
    val inflater = Inflater()
    try {
        inflater.setInput(data)
        val out = java.io.ByteArrayOutputStream(data.size * 4)
        val buffer = ByteArray(8192)
        while (!inflater.finished()) {
            val n = inflater.inflate(buffer)
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) throw IllegalArgumentException("truncated KRC data")
            out.write(buffer, 0, n)
        }
        return out.toString(Charsets.UTF_8).removePrefix("\uFEFF")
    } finally {
        inflater.end()
    }
}

private val KRC_LINE = Regex("^\\[(\\d+),(\\d+)](.*)$")
private val KRC_WORD = Regex("<(\\d+),(\\d+),\\d+>([^<]*)")
// Credit lines KRC files open with: "作词：…", "Composer: …".
private val CREDIT = Regex("^\\s*(作词|作曲|编曲|词|曲|制作人|lyrics?( by)?|composer|composed by|written by|producer)\\s*[:：]", RegexOption.IGNORE_CASE)

/**
 * KRC text: `[key:value]` tags, and lines `[lineStartMs,lineDurMs]<wordOffsetMs,wordDurMs,0>word…`. Lines
 * that only credit the track ("Artist - Title", "作词：…") are dropped. Null when no line has text.
 */
internal fun parseKrc(text: String, title: String, artist: String): Lyrics? {
    val header = setOf(normalize("$artist$title"), normalize("$title$artist"), normalize(title)) - ""
    val raw = text.removePrefix("\uFEFF").lines().mapNotNull { source ->
        val line = KRC_LINE.matchEntire(source.trim()) ?: return@mapNotNull null
        val start = line.groupValues[1].toLong()
        val body = line.groupValues[3]
        val words = KRC_WORD.findAll(body).map { w ->
            val from = start + w.groupValues[1].toLong()
            RawWord(w.groupValues[3], from, from + w.groupValues[2].toLong())
        }.toList()
        val plain = if (words.isEmpty()) body else words.joinToString("") { it.text }
        if (normalize(plain) in header || CREDIT.containsMatchIn(plain)) return@mapNotNull null
        RawLine(start, start + line.groupValues[2].toLong(), plain, words)
    }
    return buildLyrics(raw)
}

/**
 * A lyricsfile, the YAML served by lrc.red and in lrclib's `lyricsfile` field:
 * ```
 * title: Song
 * artist: Band
 * duration: 200.5          # seconds
 * isrc: USABC1234567
 * lines:
 *   - start: 1000          # milliseconds
 *     end: 3500            # optional
 *     text: Hello there
 *     words:               # optional; quote a word to keep its trailing space
 *       - start: 1000
 *         end: 1400
 *         text: "Hello "
 * ```
 * Null when it is malformed or has no line with text.
 */
internal fun parseLyricsfile(text: String): Lyrics? = runCatching {
    val root = YamlReader(text).read() as? Map<*, *> ?: return null
    val raw = (root["lines"] as? List<*> ?: return null).map { item ->
        val line = item as Map<*, *>
        val words = (line["words"] as? List<*>).orEmpty().map { w ->
            val word = w as Map<*, *>
            RawWord(word["text"]?.toString().orEmpty(), word["start"].toString().toLong(), word["end"]?.toString()?.toLong())
        }
        val lineText = line["text"]?.toString() ?: words.joinToString(" ") { it.text.trim() }
        RawLine(line["start"].toString().toLong(), line["end"]?.toString()?.toLong(), lineText, words)
    }
    buildLyrics(raw)
}.getOrNull()

/** The block-style YAML subset lyricsfiles use: mappings, `-` sequences, plain or quoted scalars, `#` comments. */
private class YamlReader(text: String) {
    private class Row(var indent: Int, var content: String)

    private val rows = text.removePrefix("\uFEFF").lines()
        .filter { it.isNotBlank() && !it.trimStart().startsWith("#") }
        .map { Row(it.length - it.trimStart().length, it.trim()) }
        .toMutableList()
    private var at = 0

    fun read(): Any? = if (rows.isEmpty()) null else block(rows[0].indent).also {
        if (at < rows.size) throw IllegalArgumentException("unexpected indent: ${rows[at].content}")
    }

    private fun isItem(row: Row) = row.content == "-" || row.content.startsWith("- ")

    private fun block(indent: Int): Any? = if (isItem(rows[at])) list(indent) else map(indent)

    private fun list(indent: Int): List<Any?> {
        val out = ArrayList<Any?>()
        while (at < rows.size && rows[at].indent == indent && isItem(rows[at])) {
            val row = rows[at]
            val rest = row.content.removePrefix("-").trimStart()
            if (rest.isEmpty()) {
                at++
                out += if (at < rows.size && rows[at].indent > indent) block(rows[at].indent) else null
            } else if (keyOf(rest) != null) {
                // "- key: value" opens a mapping indented past the dash.
                row.indent = indent + row.content.length - rest.length
                row.content = rest
                out += map(row.indent)
            } else {
                at++
                out += scalar(rest)
            }
        }
        return out
    }

    private fun map(indent: Int): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        while (at < rows.size && rows[at].indent == indent && !isItem(rows[at])) {
            val row = rows[at]
            val key = keyOf(row.content) ?: throw IllegalArgumentException("not a key: ${row.content}")
            val value = row.content.substring(key.length + 1).trim()
            at++
            out[key.trim().removeSurrounding("\"")] = when {
                value.isNotEmpty() && !value.startsWith("#") -> scalar(value)
                at < rows.size && (rows[at].indent > indent || rows[at].indent == indent && isItem(rows[at])) -> block(rows[at].indent)
                else -> null
            }
        }
        return out
    }

    private fun keyOf(content: String): String? {
        if (content.startsWith("\"") || content.startsWith("'")) return null
        val colon = content.indexOf(':')
        if (colon <= 0 || (colon + 1 < content.length && content[colon + 1] != ' ')) return null
        return content.substring(0, colon)
    }

    private fun scalar(value: String): String? = when (value[0]) {
        '"' -> {
            val out = StringBuilder()
            var i = 1
            while (value[i] != '"') {
                if (value[i] == '\\') {
                    i++
                    out.append(when (value[i]) { 'n' -> '\n'; 't' -> '\t'; else -> value[i] })
                } else out.append(value[i])
                i++
            }
            out.toString()
        }
        '\'' -> Regex("'((?:[^']|'')*)'").find(value)!!.groupValues[1].replace("''", "'")
        else -> value.substringBefore(" #").trim().takeUnless { it == "~" || it == "null" }
    }
}
