/*
 * Helpers for importing crosshair codes: a share code is a prefix plus base64 of gzipped JSON,
 * decoded into a JsonObject, and setAny writes a decoded value into a property whose type is known
 * only at runtime.
 */
package org.melmevik.crosshair.config

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64
import java.util.zip.GZIPInputStream
import org.melmevik.oneconfig.api.config.v1.Property

private const val SHARE_PREFIX = "PolyCrosshair-"
// Lunar's crosshair codes
private const val LUNAR_PREFIX = "LCCH-"

// sets a value on a property of unknown type
@Suppress("UNCHECKED_CAST")
internal fun Property<*>.setAny(value: Any?) = (this as Property<Any?>).set(value)

// the base64(gzip(json)) payload with the prefix stripped, or null when it isn't one
internal fun decodeShare(code: String): JsonObject? = runCatching {
    // Without the prefix the whole string is read as base64; any base64, gzip or JSON failure, or
    // JSON that isn't an object, returns null.
    val raw = Base64.getDecoder().decode(code.trim().removePrefix(SHARE_PREFIX))
    val text = GZIPInputStream(raw.inputStream()).use { String(it.readBytes()) }
    JsonParser().parse(text).asJsonObject
}.getOrNull()
