/*
 * Collects little-endian bytes in memory: ints are padded to 4-byte boundaries, strings get a
 * length prefix and a trailing zero, and each field starts on an 8-byte boundary with a four-byte
 * header.
 */
package org.melmevik.evergreenhud.client.utils.media

import java.io.ByteArrayOutputStream

/** Little-endian binary writer. */
internal class Writer {
    private val out = ByteArrayOutputStream()

    fun bytes(): ByteArray = out.toByteArray()

    fun align(n: Int) {
        while (out.size() % n != 0) out.write(0)
    }

    fun byte(value: Int) = out.write(value)

    fun raw(bytes: ByteArray) = out.write(bytes)

    fun int(value: Int) {
        align(4)
        // Writes the lowest byte first, so 0x01020304 becomes 04 03 02 01.
        for (shift in 0..24 step 8) out.write((value shr shift) and 0xFF)
    }

    fun string(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // The length counts only the UTF-8 bytes, not the zero written after them.
        int(bytes.size)
        out.write(bytes)
        out.write(0)
    }

    fun field(code: Int, type: Char, value: String) {
        align(8)
        byte(code)
        byte(1)
        byte(type.code)
        byte(0)
        string(value)
    }
}
