/*
 * Holds one text segment with its duration and following pause.
 */
package org.melmevik.evergreenhud.client.utils.media

internal class Beat(
    val text: String,
    val length: Double,
    val pauseAfter: Double,
)
