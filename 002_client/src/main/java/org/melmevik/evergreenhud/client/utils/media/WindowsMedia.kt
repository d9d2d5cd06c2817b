package org.melmevik.evergreenhud.client.utils.media

import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.io.ByteArrayOutputStream

/**
 * Reads the active session from Windows' System Media Transport Controls
 * (`Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager`) via
 * WinRT COM. The manager is activated once; each poll walks its sessions and
 * their read-only property getters. Cover art is cached per player and read
 * again when the title/artist/album changes; failed reads are retried a limited
 * number of times.
 */
object WindowsMedia : MediaBackend {

    val isAvailable: Boolean
        get() {
            val os = System.getProperty("os.name") ?: ""
            if (!os.startsWith("Windows")) return false
            // Example: os.version "10.0" gives 10. A missing or unparsable value gives 0, which
            // reports the backend as unavailable.
            val major = (System.getProperty("os.version") ?: "").split('.')
                .getOrNull(0)?.toIntOrNull() ?: 0
            return major >= 10
        }

    override fun poll(): MediaInfo? {
        return synchronized(this) {
            // Any exception during enumeration makes the poll return null rather than a partial
            // list.
            val sessions = runCatching { sessions() }.getOrNull() ?: return null

            val info = sessions.pickActive(lastActive)
            // Only a playing session updates lastActive, so pausing does not replace the last
            // player that played.
            if (info != null && info.playing) lastActive = info.player
            info
        }
    }

    override fun send(player: String, command: MediaCommand) {
        val slot = when (command) {
            MediaCommand.Previous -> 17 // IGlobalSMTC::TrySkipPreviousAsync
            MediaCommand.Next -> 16 // IGlobalSMTC::TrySkipNextAsync
            MediaCommand.Toggle -> 20 // IGlobalSMTC::TryTogglePlayPauseAsync
        }
        synchronized(this) {
            runCatching {
                forEachSession { session ->
                    if (session.string(6) == player) { // IGlobalSMTC::get_SourceAppUserModelId
                        session.child(slot)?.use { it.awaitBool() }
                    }
                }
            }
        }
    }

    override fun close() {
        synchronized(this) {
            // Clearing the manager means the next call activates it again. The per-thread
            // RoInitialize flag stays set.
            manager?.close()
            manager = null
            art.clear()
        }
    }

    // ---------------- WinRT projection ----------------

    private interface Combase : Library {
        fun RoInitialize(initType: Int): Int
        fun RoGetActivationFactory(classId: Pointer, iid: Pointer, factory: PointerByReference): Int
        fun WindowsCreateString(source: WString, length: Int, string: PointerByReference): Int
        fun WindowsDeleteString(string: Pointer?): Int
        fun WindowsGetStringRawBuffer(string: Pointer, length: IntByReference?): Pointer?
    }

    private interface Shcore : Library {
        fun CreateStreamOverRandomAccessStream(stream: Pointer, iid: Pointer, result: PointerByReference): Int
    }

    private val combase: Combase by lazy { Native.loadLibrary("combase", Combase::class.java) }
    private val shcore: Shcore by lazy { Native.loadLibrary("shcore", Shcore::class.java) }

    /** One COM interface pointer; calls its vtable slots directly. */
    private class Com(val pointer: Pointer) : AutoCloseable {
        private fun slot(index: Int): Function {
            val vtable = pointer.getPointer(0)
            return Function.getFunction(vtable.getPointer(index.toLong() * Native.POINTER_SIZE.toLong()))
        }

        /** Invokes [slot], passing this interface plus [args]; returns the HRESULT. */
        fun call(index: Int, vararg args: Any): Int = slot(index).invokeInt(arrayOf(pointer, *args))

        /** Calls a slot with [args] followed by an out pointer and wraps the returned object. */
        fun child(index: Int, vararg args: Any): Com? {
            val out = PointerByReference()
            // A negative HRESULT means failure. A success with a null out pointer also gives null,
            // so callers never wrap a null pointer.
            if (call(index, *args, out) < 0) return null
            val raw = out.value ?: return null
            return Com(raw)
        }

        /** Calls a slot returning an HSTRING and converts it to a Java string. */
        fun string(index: Int): String {
            val out = PointerByReference()
            if (call(index, out) < 0) return ""
            val hstring = out.value ?: return ""
            try {
                val len = IntByReference()
                val buffer = combase.WindowsGetStringRawBuffer(hstring, len) ?: return ""
                return String(buffer.getCharArray(0, len.value))
            } finally {
                // The HSTRING is freed even if its raw buffer is null. A failed call or a null
                // HSTRING, which WinRT uses for empty strings, both give "".
                combase.WindowsDeleteString(hstring)
            }
        }

        /** Calls a slot writing a 64-bit value into a result buffer. */
        fun long(index: Int): Long {
            val out = Memory(8)
            // A failed call reads as 0, so it cannot be told apart from a real zero. int and bool
            // behave the same way with 0 and false.
            return if (call(index, out) < 0) 0L else out.getLong(0)
        }

        /** Calls a slot writing a boolean. */
        fun bool(index: Int): Boolean {
            val out = Memory(1)
            return call(index, out) >= 0 && out.getByte(0) != 0.toByte()
        }

        /** Calls a slot writing a 32-bit value into a result buffer. */
        fun int(index: Int): Int {
            val out = Memory(4)
            return if (call(index, out) < 0) 0 else out.getInt(0)
        }

        /** QueryInterface for [iid] on this object. */
        fun queryInterface(iid: Memory): Com? {
            val out = PointerByReference()
            if (call(0, iid, out) < 0) return null
            val raw = out.value ?: return null
            return Com(raw)
        }

        /**
         * Awaits a WinRT IAsyncOperation that yields a child object (via
         * [IID_ASYNC_INFO]): polls its status, then GetResults(IAsyncOperation<T>*).
         */
        fun await(): Com? = awaited { child(8) }

        /**
         * Awaits a WinRT IAsyncOperation that yields a bool
         * (IAsyncOperation<bool>: GetResults(bool*)).
         */
        fun awaitBool(): Boolean = awaited { bool(8) } == true

        /**
         * Status is polled every 2 ms for up to ASYNC_TIMEOUT_MS (2000 ms), blocking the caller,
         * which holds the object lock. A failed status read returns 0, which looks like Started,
         * so it waits out the full timeout. Any status other than Completed, including Canceled or
         * Error, gives null.
         */
        private fun <T> awaited(results: () -> T): T? {
            val info = queryInterface(IID_ASYNC_INFO) ?: return null
            val status = info.use {
                val deadline = System.currentTimeMillis() + ASYNC_TIMEOUT_MS
                var s = it.int(7)
                while (s == 0 /* Started */ && System.currentTimeMillis() < deadline) {
                    Thread.sleep(2)
                    s = it.int(7)
                }
                s
            }
            if (status != 1 /* Completed */) return null
            return results()
        }

        /** Releases the interface. */
        override fun close() {
            // Slot 2 is IUnknown::Release. Every Com from child, queryInterface or await owns one
            // reference and must be closed exactly once.
            call(2)
        }
    }

    // ---------------- state ----------------

    private var manager: Com? = null
    private var lastActive: String? = null

    private class CachedArt(val key: String, val bytes: ByteArray?, val attempts: Int)

    // Cover art keyed by player id; attempts capped to stop retrying.
    private val art = HashMap<String, CachedArt>()

    /**
     * RoInitialize affects only the calling thread, so the flag is per thread, while the manager
     * is shared across threads.
     */
    private val initialized = ThreadLocal<Boolean>()

    // ---------------- enumeration ----------------

    private fun sessions(): List<MediaInfo> {
        val out = ArrayList<MediaInfo>()
        forEachSession { session -> read(session)?.let { out.add(it) } }
        // Drop art for sessions that have gone away.
        art.keys.retainAll(out.map { it.player }.toSet())
        return out
    }

    /** Walks the session manager's current sessions, releasing each one after [action]. */
    private fun forEachSession(action: (Com) -> Unit) {
        val manager = manager() ?: return
        manager.child(7)?.use { list ->
            val size = list.int(7)
            for (i in 0 until size) {
                list.child(6, i)?.use(action)
            }
        }
    }

    private fun read(session: Com): MediaInfo? {
        val player = session.string(6) // get_SourceAppUserModelId

        val properties = session.child(7)?.use { it.await() } ?: return null // CurrentMediaProperties
        var title = ""
        var artist = ""
        var album = ""
        var thumbRef: Com? = null
        properties.use { props ->
            title = props.string(6) // IMDP::get_Title
            artist = props.string(9) // IMDP::get_Artist
            album = props.string(10) // IMDP::get_AlbumTitle
            // The thumbnail reference outlives props, so the properties object is released before
            // the slower thumbnail read.
            thumbRef = props.child(15) // get_Thumbnail
        }

        // use closes the thumbnail even on the early return null, because use is inline and closes
        // in finally.
        return thumbRef.use { thumb ->
            if (title.isEmpty() && artist.isEmpty()) return null

            val identity = "$title|$artist|$album"
            val bytes = artFor(player, identity, thumb)
            val base = MediaInfo(
                player,
                title.ifEmpty { player },
                artist,
                null,
                false,
                0L,
                0L,
                false,
                false,
                false,
                bytes,
            )
            withPlayback(base, session)
        }
    }

    // ---------------- playback + timeline ----------------

    /** Applies playback status, available controls and timeline to [base]. */
    private fun withPlayback(base: MediaInfo, session: Com): MediaInfo {
        var playing = false
        var canNext = false
        var canPrevious = false
        var canToggle = false

        session.child(9)?.use { playback -> // PlaybackInfo
            val status = playback.int(7) // get_PlaybackStatus
            playing = status == 4 // Playing

            playback.child(6)?.use { controls -> // GetPlaybackControls
                canNext = controls.bool(12) // IsNextEnabled
                canPrevious = controls.bool(13) // IsPreviousEnabled
                canToggle = controls.bool(16) // IsPlayPauseToggleEnabled
            }
        }

        var positionMs = 0L
        var lengthMs = 0L
        session.child(8)?.use { timeline -> // TimelineProperties
            val start = timeline.long(6) // get_StartTime
            val end = timeline.long(7) // get_EndTime
            val pos = timeline.long(10) // get_Position
            val lastUpdated = timeline.long(11) // get_LastUpdatedTime (FILETIME ticks)

            // Times are 100-ns ticks. Example: end - start = 2,400,000,000 ticks / 10,000 =
            // 240,000 ms.
            lengthMs = (end - start) / TICKS_PER_MS
            positionMs = (pos - start) / TICKS_PER_MS

            // Project the position forward while playing, if the last update
            // lies less than a day in the past.
            if (playing && lastUpdated > 0) {
                // FILETIME ticks / 10,000 give ms since 1601. Subtracting 11,644,473,600,000 ms,
                // which is 1601 to 1970, gives Unix ms.
                val anchorMs = lastUpdated / TICKS_PER_MS - EPOCH_DELTA_MS
                val elapsed = System.currentTimeMillis() - anchorMs
                if (elapsed in 1 until 86_400_000) positionMs += elapsed
            }
        }
        lengthMs = lengthMs.coerceAtLeast(0)
        // A length of 0 means it is unknown, so the position only gets a lower bound. Otherwise
        // the position is clamped into [0, length].
        positionMs = if (lengthMs > 0) positionMs.coerceIn(0, lengthMs) else positionMs.coerceAtLeast(0)

        return base.copy(
            playing = playing,
            positionMs = positionMs,
            lengthMs = lengthMs,
            canNext = canNext,
            canPrevious = canPrevious,
            canToggle = canToggle,
            sampledAtMs = System.currentTimeMillis(),
        )
    }

    // ---------------- cover art ----------------

    private fun artFor(player: String, identity: String, thumbRef: Com?): ByteArray? {
        val cached = art[player]
        // The cache is reused only for the same title|artist|album and only once it has bytes or
        // ART_ATTEMPTS (5) reads have failed. Otherwise the thumbnail is read again on every poll.
        if (cached != null && cached.key == identity && (cached.bytes != null || cached.attempts >= ART_ATTEMPTS)) {
            return cached.bytes
        }
        val decoded = thumbRef?.let { runCatching { readThumbnail(it) }.getOrNull() }
        // A new identity resets the count to 1. A missing thumbnail also counts as a failed
        // attempt, so after five polls without art the same track stops retrying.
        val attempts = if (cached?.key == identity) cached.attempts + 1 else 1
        art[player] = CachedArt(identity, decoded, attempts)
        return decoded
    }

    private fun readThumbnail(thumbRef: Com): ByteArray? {
        val stream = thumbRef.child(6)?.use { it.await() } ?: return null // OpenReadAsync
        return stream.use { random ->
            val streamOut = PointerByReference()
            // This wraps the WinRT random-access stream as a classic IStream so it can be read
            // through IStream::Read (slot 3).
            if (shcore.CreateStreamOverRandomAccessStream(random.pointer, IID_STREAM, streamOut) < 0) {
                return null
            }
            val raw = streamOut.value ?: return null
            Com(raw).use { istream ->
                val bytes = ByteArrayOutputStream()
                val buffer = Memory(CHUNK.toLong())
                val read = Memory(4)
                // The size is checked before each read, so the result can exceed MAX_ART_BYTES by
                // up to one CHUNK (64 KiB).
                while (bytes.size() < MAX_ART_BYTES) {
                    val hr = istream.call(3, buffer, CHUNK, read) // IStream::Read
                    val n = read.getInt(0)
                    if (hr < 0 || n <= 0) break
                    bytes.write(buffer.getByteArray(0, n))
                }
                bytes.toByteArray().takeIf { it.isNotEmpty() }
            }
        }
    }

    // ---------------- activation ----------------

    private fun manager(): Com? {
        manager?.let { return it }

        if (initialized.get() != true) {
            combase.RoInitialize(RO_INIT_MULTITHREADED)
            initialized.set(true)
        }

        val classId = PointerByReference()
        if (combase.WindowsCreateString(WString(MANAGER_CLASS), MANAGER_CLASS.length, classId) < 0) {
            return null
        }
        try {
            val factory = PointerByReference()
            if (combase.RoGetActivationFactory(classId.value, IID_MANAGER_STATICS, factory) < 0) return null
            val factoryRaw = factory.value ?: return null
            val created = Com(factoryRaw).use { statics ->
                statics.child(6)?.use { it.await() } // RequestAsync
            }
            // Only a successful activation is cached. A failure returns null and activation is
            // retried on the next call.
            if (created != null) manager = created
            return created
        } finally {
            // The class-name HSTRING is always freed, whether or not activation succeeds.
            combase.WindowsDeleteString(classId.value)
        }
    }

    // ---------------- GUID helper ----------------

    private val IID_MANAGER_STATICS = guid("2050c4ee-11a0-57de-aed7-c97c70338245")
    private val IID_ASYNC_INFO = guid("00000036-0000-0000-c000-000000000046")
    private val IID_STREAM = guid("0000000c-0000-0000-c000-000000000046")

    /** Packs a textual GUID into the 16-byte layout used by COM. */
    private fun guid(text: String): Memory {
        val hex = text.replace("-", "")
        val m = Memory(16)
        fun put(offset: Int, digits: Int, size: Int, from: Int) {
            val chunk = hex.substring(from, from + digits)
            val value = chunk.toLong(16)
            when (size) {
                // The ints and shorts use native byte order, which matches COM's little-endian
                // Data1–Data3 on Windows.
                2 -> m.setShort(offset.toLong(), value.toInt().toShort())
                4 -> m.setInt(offset.toLong(), value.toInt())
            }
        }
        put(0, 8, 4, 0) // Data1 (u32)
        put(4, 4, 2, 8) // Data2 (u16)
        put(6, 4, 2, 12) // Data3 (u16)
        // Hex chars 16–31 are stored one byte at a time, in text order.
        for (i in 0 until 8) { // Data4[8]
            val byteHex = hex.substring(16 + i * 2, 16 + i * 2 + 2)
            m.setByte(8L + i.toLong(), byteHex.toInt(16).toByte())
        }
        return m
    }

    private const val MANAGER_CLASS = "Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager"
    private const val RO_INIT_MULTITHREADED = 1

    // FILETIME (100-ns since 1601) → Unix-ms bias.
    private const val EPOCH_DELTA_MS = 11_644_473_600_000L
    private const val TICKS_PER_MS = 10_000L

    private const val MAX_ART_BYTES = 4 * 1024 * 1024
    private const val ART_ATTEMPTS = 5
    private const val CHUNK = 64 * 1024
    private const val ASYNC_TIMEOUT_MS = 2000L
}
