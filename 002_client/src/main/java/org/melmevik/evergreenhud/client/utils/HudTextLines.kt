package org.melmevik.evergreenhud.client.utils

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets

import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyFont
import org.melmevik.oneconfig.api.hud.v1.Hud

internal fun Hud.applyCase(text: String, caseType: Int = this.caseType): String = when (caseType) {
    1 -> text.uppercase()
    2 -> text.lowercase()
    else -> text
}

/**
 * The cap height of this font at its configured size - the distance from the top of a capital
 * letter to the baseline, read from the font's OS/2 table and cached per font name.
 */
internal val PolyFont.capHeight: Float
    get() = size * capHeightRatios.getOrPut(name) {
        // Failed reads cache the fallback too, so later lookups for that font skip re-parsing.
        FontManager.fontData(name)?.let(::readCapHeightRatio) ?: FALLBACK_CAP_HEIGHT
    }

// Cap height to em ratio used when the font data is missing or has no usable cap height.
private const val FALLBACK_CAP_HEIGHT = 0.7f

private val capHeightRatios = ConcurrentHashMap<String, Float>()

/**
 * Any out-of-range read in a truncated file throws, and runCatching turns it into null.
 */
private fun readCapHeightRatio(data: ByteArray): Float? = runCatching {
    val buffer = ByteBuffer.wrap(data)
    var headTable = -1
    var os2Table = -1
    val numTables = buffer.getShort(4).toInt() and 0xffff
    for (i in 0 until numTables) {
        // Table records follow the 12-byte header, 16 bytes each: tag at +0, table offset at +8.
        val record = 12 + i * 16
        when (String(data, record, 4, Charsets.US_ASCII)) {
            "head" -> headTable = buffer.getInt(record + 8)
            "OS/2" -> os2Table = buffer.getInt(record + 8)
        }
    }
    if (headTable < 0 || os2Table < 0) return@runCatching null
    val os2Version = buffer.getShort(os2Table).toInt() and 0xffff
    if (os2Version < 2) return@runCatching null // sCapHeight is an OS/2 v2+ field
    val unitsPerEm = buffer.getShort(headTable + 18).toInt() and 0xffff
    // sCapHeight is signed. For example, 1434 units over 2048 units per em gives a ratio of 0.7.
    val capHeight = buffer.getShort(os2Table + 88).toInt()
    if (unitsPerEm == 0 || capHeight <= 0) null else capHeight.toFloat() / unitsPerEm
}.getOrNull()
