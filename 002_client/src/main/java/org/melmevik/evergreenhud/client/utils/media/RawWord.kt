/*
 * Holds one parsed word's text and timing; endMs may be null.
 */
package org.melmevik.evergreenhud.client.utils.media

internal class RawWord(val text: String, val startMs: Long, val endMs: Long? = null)
