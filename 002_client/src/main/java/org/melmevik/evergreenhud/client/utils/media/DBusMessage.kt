/*
 * Decoded message header values and body; replySerial is 0 and signature empty when absent.
 */
package org.melmevik.evergreenhud.client.utils.media

class DBusMessage(
    val type: Int,
    val serial: Int,
    val replySerial: Int,
    val member: String?,
    val error: String?,
    val signature: String,
    val body: List<Any?>,
)
