/*
 * Decodes D-Bus marshalled values from a ByteBuffer by walking a type signature. readAll cuts the
 * signature into single complete types with typeEnd and hands each to read. read pads the position
 * to the type's alignment before fixed-size values and recurses into variants, structs, dict
 * entries and arrays. The buffer position is the only state, so reads must follow stream order,
 * and alignment is reckoned from buffer index 0.
 */
package org.melmevik.evergreenhud.client.utils.media

import java.nio.ByteBuffer

/** Reads a D-Bus marshalled byte stream per a type signature, into Kotlin values. */
class Reader(private val buffer: ByteBuffer) {

    /**
     * Setting this moves the shared buffer, so the next read starts there and aligns from it.
     */
    var position: Int
        get() = buffer.position()
        set(value) {
            buffer.position(value)
        }

    fun readAll(signature: String): List<Any?> {
        val out = mutableListOf<Any?>()
        var i = 0
        while (i < signature.length) {
            val end = typeEnd(signature, i)
            out.add(read(signature.substring(i, end)))
            i = end
        }
        return out
    }

    fun read(type: String): Any? = when (type[0]) {
        'y' -> buffer.get().toInt() and 0xff
        'b' -> uint() != 0L
        'n', 'q' -> {
            align(2)
            // A 'q' is unsigned, so 0xFFFF reads as 65535, not -1.
            buffer.short.toInt().let { if (type[0] == 'q') it and 0xffff else it }
        }

        'i' -> {
            align(4)
            buffer.int
        }

        'u', 'h' -> uint()
        'x' -> {
            align(8)
            buffer.long
        }

        't' -> {
            align(8)
            buffer.long
        }

        'd' -> {
            align(8)
            buffer.double
        }

        's', 'o' -> string(uint().toInt())
        'g' -> string(buffer.get().toInt() and 0xff)
        'v' -> read(signature())
        '(', '{' -> {
            // Structs and dict entries both start on an 8-byte boundary, and their fields come
            // back as a list in signature order.
            align(8)
            val inner = type.substring(1, type.length - 1)
            val fields = mutableListOf<Any?>()
            var i = 0
            while (i < inner.length) {
                val end = typeEnd(inner, i)
                fields.add(read(inner.substring(i, end)))
                i = end
            }
            fields
        }

        'a' -> array(type.substring(1))
        else -> throw DBusException("unsupported type $type")
    }

    private fun array(element: String): Any {
        val length = uint().toInt()
        // The length counts only element bytes, so end is taken after the padding before the first
        // element.
        align(alignment(element[0]))
        val end = buffer.position() + length
        return if (element[0] == '{') {
            val map = LinkedHashMap<Any?, Any?>()
            while (buffer.position() < end) {
                val entry = read(element) as List<*>
                // A repeated key keeps the value read last.
                map[entry[0]] = entry[1]
            }
            map
        } else {
            val list = ArrayList<Any?>()
            while (buffer.position() < end) list.add(read(element))
            list
        }
    }

    private fun signature(): String = string(buffer.get().toInt() and 0xff)

    private fun string(length: Int): String {
        // A uint() above Int.MAX_VALUE turns negative after toInt(), so this check rejects it too.
        if (length < 0 || length > buffer.remaining()) throw DBusException("bad string length")
        val bytes = ByteArray(length)
        buffer.get(bytes)
        buffer.get() // nul terminator
        return String(bytes, Charsets.UTF_8)
    }

    private fun uint(): Long {
        align(4)
        return buffer.int.toLong() and 0xffffffffL
    }

    private fun align(n: Int) {
        // Rounds up to a multiple of n, which must be a power of two: position 5 with n=4 gives
        // (5+3) and -4 = 8.
        buffer.position((buffer.position() + n - 1) and (n - 1).inv())
    }

    private fun alignment(c: Char): Int = when (c) {
        'y', 'g', 'v' -> 1
        'n', 'q' -> 2
        'x', 't', 'd', '(', '{' -> 8
        else -> 4
    }

    /** End index (exclusive) of the single complete type starting at [start]. */
    private fun typeEnd(signature: String, start: Int): Int = when (signature[start]) {
        'a' -> typeEnd(signature, start + 1)
        '(', '{' -> {
            var i = start + 1
            // Each step skips one whole inner type, so nested brackets are consumed by recursion
            // before the closing one is seen.
            while (signature[i] != ')' && signature[i] != '}') i = typeEnd(signature, i)
            i + 1
        }

        else -> start + 1
    }
}
