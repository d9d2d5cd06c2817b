/*
 * Connects to the D-Bus session bus over a Unix socket, authenticates with EXTERNAL using the
 * process uid, and sends Hello before returning a usable connection; the private constructor
 * leaves session() as the only way to build one. call() encodes a METHOD_CALL through send(), then
 * reads whole messages until one replies to that serial. Signals that arrive meanwhile go to
 * onSignal, and a matching ERROR is thrown. read() and readBytes() wait on one selector against a
 * nanoTime deadline, and decode() parses the header fields and body. call and drain are
 * synchronized, so one thread at a time advances serial and consumes the stream.
 */
package org.melmevik.evergreenhud.client.utils.media

import java.io.Closeable
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path

/**
 * A minimal D-Bus client over the session bus socket: blocking method calls, with any
 * signals that arrive meanwhile (or on [drain]) handed to [onSignal].
 */
class DBusConnection private constructor(private val channel: SocketChannel) : Closeable {
    /**
     * readBytes waits on this selector while the channel is non-blocking, and drain polls it
     * without waiting.
     */
    private val selector = Selector.open()

    init {
        channel.register(selector, SelectionKey.OP_READ)
    }

    /**
     * send pre-increments this counter, so Hello gets serial 1; replies are matched to their call
     * by this number.
     */
    private var serial = 0

    /**
     * Runs on the thread inside call or drain, with the lock held; only SIGNAL messages reach it.
     */
    var onSignal: (DBusMessage) -> Unit = {}

    @Synchronized
    fun call(
        destination: String,
        path: String,
        iface: String,
        member: String,
        vararg args: String,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    ): List<Any?> {
        val id = send(destination, path, iface, member, args)
        // The timeout covers the whole wait, not each message; the default 2000 ms adds
        // 2_000_000_000 ns.
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        while (true) {
            val msg = read(deadline)
            if (msg.type == METHOD_RETURN && msg.replySerial == id) return msg.body
            if (msg.type == ERROR && msg.replySerial == id) {
                throw DBusException("${msg.error}: ${msg.body.firstOrNull()}")
            }
            // Returns for other serials and any other message types are dropped, and the loop
            // keeps reading.
            if (msg.type == SIGNAL) onSignal(msg)
        }
    }

    /** Deliver any signals that have arrived, without blocking. */
    @Synchronized
    fun drain() {
        // Each pass reads one whole message. Clearing the selected keys lets selectNow report
        // readiness again, and the 2-second deadline bounds waiting for the rest of a partly
        // arrived message.
        while (selector.selectNow() > 0) {
            selector.selectedKeys().clear()
            val msg = read(System.nanoTime() + 2_000_000_000L)
            if (msg.type == SIGNAL) onSignal(msg)
        }
    }

    /**
     * Failures are ignored, so close works after a partial setup or when called twice.
     */
    override fun close() {
        runCatching { selector.close() }
        runCatching { channel.close() }
    }

    private fun send(destination: String, path: String, iface: String, member: String, args: Array<out String>): Int {
        serial++
        val id = serial
        val body = Writer().apply { args.forEach { string(it) } }.bytes()
        val fields = Writer().apply {
            field(FIELD_PATH, 'o', path)
            field(FIELD_INTERFACE, 's', iface)
            field(FIELD_MEMBER, 's', member)
            field(FIELD_DESTINATION, 's', destination)
            // The signature field is written only when there are arguments; two arguments give
            // field code 8, a 'g' variant signature, then length byte 2, 's', 's' and a
            // terminating 0.
            if (args.isNotEmpty()) {
                align(8)
                byte(FIELD_SIGNATURE); byte(1); byte('g'.code); byte(0)
                byte(args.size)
                args.forEach { _ -> byte('s'.code) }
                byte(0)
            }
        }.bytes()
        val header = Writer().apply {
            // This is the 16-byte preamble; the field-array length lands at offset 12, where
            // decode reads it. Padding to 8 makes the body start where the receiver computes it.
            byte('l'.code); byte(1); byte(0); byte(METHOD_CALL)
            int(body.size)
            int(id)
            int(fields.size)
            raw(fields)
            align(8)
        }.bytes()
        write(ByteBuffer.wrap(header + body))
        return id
    }

    private fun write(buffer: ByteBuffer) {
        // The non-blocking channel may take nothing; zero-byte writes retry every 1 ms until 2
        // seconds pass.
        val deadline = System.nanoTime() + DEFAULT_TIMEOUT_MS * 1_000_000L
        while (buffer.hasRemaining()) {
            if (channel.write(buffer) == 0) {
                if (System.nanoTime() > deadline) throw DBusException("write timed out")
                Thread.sleep(1)
            }
        }
    }

    private fun read(deadline: Long): DBusMessage {
        // The fixed preamble holds the endianness flag at byte 0, the body length at offset 4 and
        // the field-array length at offset 12.
        val header = readBytes(16, deadline)
        val order = if (header[0].toInt() == 'l'.code) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
        val preamble = ByteBuffer.wrap(header).order(order)
        val bodyLength = preamble.getInt(4)
        val fieldsLength = preamble.getInt(12)
        // Rejects negative or over-16-MiB lengths before anything is allocated from them.
        if (bodyLength !in 0..MAX_MESSAGE || fieldsLength !in 0..MAX_MESSAGE) {
            throw DBusException("bad message length")
        }
        // Fields are padded to 8 bytes; with fieldsLength 53, (16+53+7)/8*8 = 72, so 72 +
        // bodyLength - 16 more bytes follow.
        val bodyStart = (16 + fieldsLength + 7) / 8 * 8
        return decode(header + readBytes(bodyStart + bodyLength - 16, deadline))
    }

    private fun readBytes(count: Int, deadline: Long): ByteArray {
        val buffer = ByteBuffer.allocate(count)
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) throw DBusException("connection closed")
            if (buffer.hasRemaining()) {
                val remainingNanos = deadline - System.nanoTime()
                if (remainingNanos <= 0) throw DBusException("timed out")
                // At least 1 ms, because select(0) would block with no timeout.
                selector.select(maxOf(1L, remainingNanos / 1_000_000L))
                selector.selectedKeys().clear()
            }
        }
        return buffer.array()
    }

    companion object {
        const val DEFAULT_TIMEOUT_MS = 2_000L

        fun decode(whole: ByteArray): DBusMessage {
            val order = if (whole[0].toInt() == 'l'.code) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
            val head = ByteBuffer.wrap(whole).order(order)
            val type = head.get(1).toInt()
            val serial = head.getInt(8)
            val fieldsLength = head.getInt(12)
            val bodyStart = (16 + fieldsLength + 7) / 8 * 8
            val reader = Reader(ByteBuffer.wrap(whole).order(order))
            var replySerial = 0
            var member: String? = null
            var error: String? = null
            var signature = ""
            reader.position = 12
            val fields = reader.read("a(yv)") as List<*>
            for (item in fields) {
                val field = item as List<*>
                when ((field[0] as Number).toInt()) {
                    FIELD_REPLY_SERIAL -> replySerial = (field[1] as Number).toInt()
                    FIELD_MEMBER -> member = field[1] as String
                    FIELD_ERROR_NAME -> error = field[1] as String
                    FIELD_SIGNATURE -> signature = field[1] as String
                }
            }
            reader.position = bodyStart
            return DBusMessage(type, serial, replySerial, member, error, signature, reader.readAll(signature))
        }

        const val METHOD_CALL = 1
        const val METHOD_RETURN = 2
        const val ERROR = 3
        const val SIGNAL = 4

        private const val MAX_MESSAGE = 16 * 1024 * 1024

        private const val FIELD_PATH = 1
        private const val FIELD_INTERFACE = 2
        private const val FIELD_MEMBER = 3
        private const val FIELD_ERROR_NAME = 4
        private const val FIELD_REPLY_SERIAL = 5
        private const val FIELD_DESTINATION = 6
        private const val FIELD_SIGNATURE = 8

        /**
         * Authentication reads the socket byte by byte, so it runs while the channel still blocks;
         * the channel must be non-blocking before the constructor registers it with the selector.
         */
        fun session(): DBusConnection {
            val channel = SocketChannel.open(StandardProtocolFamily.UNIX)
            try {
                channel.connect(UnixDomainSocketAddress.of(sessionBusPath()))
                authenticate(channel)
                channel.configureBlocking(false)
                return DBusConnection(channel).apply {
                    // Hello must be the first call on a bus connection; when it fails, the
                    // selector is closed with the socket.
                    runCatching { call("org.freedesktop.DBus", "/org/freedesktop/DBus", "org.freedesktop.DBus", "Hello") }
                        .onFailure { close() }.getOrThrow()
                }
            } catch (error: Throwable) {
                // Closes the socket on any failure and rethrows the original error.
                channel.runCatching { close() }
                throw error
            }
        }

        /** Parse "unix:path=/run/user/1000/bus,...", falling back to `$XDG_RUNTIME_DIR/bus`. */
        private fun sessionBusPath(): Path {
            val address = System.getenv("DBUS_SESSION_BUS_ADDRESS") ?: ""
            // For "unix:path=P,guid=G" this yields P. With no unix entry or no path key, it falls
            // back to the runtime directory.
            val path = address.split(';')
                .firstOrNull { it.startsWith("unix:") }
                ?.removePrefix("unix:")
                ?.split(',')
                ?.firstOrNull { it.startsWith("path=") }
                ?.removePrefix("path=")
            if (path != null) return Path.of(path)
            val runtimeDir = System.getenv("XDG_RUNTIME_DIR") ?: "/run/user/${uid()}"
            return Path.of(runtimeDir, "bus")
        }

        /**
         * The owner uid of /proc/self is the uid of this process.
         */
        private fun uid(): Int = Files.getAttribute(Path.of("/proc/self"), "unix:uid") as Int

        private fun authenticate(channel: SocketChannel) {
            // EXTERNAL sends the decimal uid as hex-encoded ASCII; uid 1000 becomes "31303030".
            // The protocol requires the leading NUL byte.
            val hexUid = uid().toString().toByteArray().joinToString("") { "%02x".format(it) }
            channel.write(ByteBuffer.wrap("\u0000AUTH EXTERNAL $hexUid\r\n".toByteArray()))
            val line = buildString {
                val byte = ByteBuffer.allocate(1)
                // Reading one byte at a time consumes nothing past the reply line, and the
                // 512-byte cap stops a runaway line.
                while (!endsWith("\r\n")) {
                    byte.clear()
                    if (channel.read(byte) <= 0) throw DBusException("auth failed")
                    append(Char(byte.get(0).toInt()))
                    if (length > 512) throw DBusException("auth failed")
                }
            }
            // Only a reply starting with OK is accepted; BEGIN then switches the stream to binary
            // messages.
            if (!line.startsWith("OK")) throw DBusException("auth rejected: ${line.trim()}")
            channel.write(ByteBuffer.wrap("BEGIN\r\n".toByteArray()))
        }
    }
}
