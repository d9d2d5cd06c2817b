/*
 * Reports what is playing on macOS by running a bundled Perl adapter, and sends transport keys
 * through the same adapter. The first poll starts a daemon thread that runs the adapter in stream
 * mode. That thread folds each JSON line into the shared volatile payload, and poll turns the
 * payload into a MediaInfo on every call. If the stream ends early three times in a row, poll
 * switches to a one-shot get at most every two seconds. The adapter location is resolved once,
 * lazily, and close resets the streaming state so the next poll starts over.
 */
package org.melmevik.evergreenhud.client.utils.media

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * macOS now playing (and transport keys) via the bundled mediaremote-adapter: a Perl
 * script loads the adapter framework to query MediaRemote and streams JSON snapshots.
 *
 * The script and framework ship bundled in the mod jar
 * (assets/evergreenhud/media/macos/) and are extracted to a content-hashed temp
 * directory. If the stream keeps failing, the backend falls back to polling ``get``.
 */
object MacMedia : MediaBackend {

    /**
     * Absolute paths, so ProcessBuilder runs these exact binaries rather than resolving them
     * through PATH.
     */
    private const val PERL = "/usr/bin/perl"
    private const val DITTO = "/usr/bin/ditto"
    private const val RESOURCES = "/assets/evergreenhud/media/macos/"

    private const val SCRIPT_RESOURCE = RESOURCES + "mediaremote-adapter.pl"
    private const val FRAMEWORK_RESOURCE = RESOURCES + "MediaRemoteAdapter.framework.zip"

    /**
     * Minimum gap between fallback get calls.
     */
    private const val FALLBACK_POLL_MS = 2_000L
    /**
     * Restart delay after a short stream run, doubled per failure and capped at BACKOFF_MAX_MS:
     * 1s, 2s, 4s and so on up to 60s.
     */
    private const val BACKOFF_START_MS = 1_000L
    private const val BACKOFF_MAX_MS = 60_000L
    /**
     * A stream run lasting at least five minutes counts as healthy and resets the backoff and the
     * failure count.
     */
    private const val HEALTHY_RUN_MS = 5 * 60_000L

    /**
     * Resolved on first use; any exception from locate becomes null, and then isAvailable is false
     * and send, startStream and pollOnce return without doing anything.
     */
    private val adapter: Adapter? by lazy { runCatching { locate() }.getOrNull() }

    /**
     * Written by the stream thread or pollOnce and read by poll, hence volatile.
     */
    @Volatile
    private var payload: JsonObject? = null

    /**
     * Set once a stream line arrives and cleared when the run ends; it stops poll from starting
     * fallback gets while a stream is live.
     */
    @Volatile
    private var streaming = false
    private var streamThread: Thread? = null
    private var process: Process? = null
    /**
     * Consecutive short stream runs; reaching STREAM_GIVE_UP ends the stream thread and enables
     * pollOnce.
     */
    private var failedRuns = 0
    private var fallbackAt = 0L

    /**
     * Cache key for artBytes: the last base64 string seen.
     */
    private var artSource: String? = null
    private var artBytes: ByteArray? = null

    fun isAvailable(): Boolean =
        System.getProperty("os.name").orEmpty().startsWith("Mac")
            && File(PERL).canExecute()
            && adapter != null

    @Synchronized
    override fun poll(): MediaInfo? {
        // streamThread stays non-null after its thread exits, so the stream is started once per
        // close cycle.
        if (streamThread == null && failedRuns < STREAM_GIVE_UP) startStream()
        if (failedRuns >= STREAM_GIVE_UP && !streaming) pollOnce()
        // Parsed on each call so the extrapolated position follows the current time.
        return payload?.let { parse(it, System.currentTimeMillis()) }
    }

    override fun send(player: String, command: MediaCommand) {
        val adapter = this.adapter ?: return
        val id = when (command) {
            MediaCommand.Previous -> COMMAND_PREVIOUS
            MediaCommand.Toggle -> COMMAND_TOGGLE
            MediaCommand.Next -> COMMAND_NEXT
        }
        // For example, Next runs the adapter with the arguments send 4.
        runProcess(adapter.command("send", id.toString()))
    }

    @Synchronized
    override fun close() {
        // Destroying the process ends the stdout read so runStream returns. The interrupt then
        // makes the loop's interrupted check exit the thread instead of restarting it. Clearing
        // failedRuns lets the next poll start a fresh stream.
        val running = streamThread
        streamThread = null
        process?.destroyForcibly()
        process = null
        running?.interrupt()
        streaming = false
        failedRuns = 0
        payload = null
    }

    /**
     * Builds the merged payload from one snapshot line, or returns [current] if the
     * line cannot be parsed or carries no ``payload``. A diff patches the existing
     * payload; a ``null`` patch value deletes the key; a full line replaces the
     * payload wholesale.
     */
    fun merge(current: JsonObject?, line: String): JsonObject? {
        // Unparseable or non-object lines keep the current payload.
        val record = runCatching { JsonParser.parseString(line) }.getOrNull()
            ?.takeIf { it.isJsonObject }?.asJsonObject ?: return current
        val update = record["payload"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return current
        // Deep copy so the object poll may be reading is never mutated. For example, current
        // {title:A, artist:B} and a diff {artist:null, playing:true} give {title:A, playing:true}.
        val merged = if (record["diff"]?.asBoolean == true && current != null) current.deepCopy() else JsonObject()
        for ((key, value) in update.entrySet()) {
            if (value.isJsonNull) merged.remove(key) else merged.add(key, value)
        }
        return merged
    }

    fun parse(json: JsonObject, nowMs: Long): MediaInfo? {
        val title = string(json, "title").orEmpty()
        val artist = string(json, "artist").orEmpty()
        // Nothing to show without a title or an artist.
        if (title.isEmpty() && artist.isEmpty()) return null

        val playing = json["playing"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
        // The adapter reports microseconds because it is started with --micros; dividing by 1000
        // gives milliseconds.
        val elapsedMs = longOf(json, "elapsedTimeMicros") / 1_000
        val updateMs = longOf(json, "timestampEpochMicros") / 1_000
        val rate = json["playbackRate"]?.takeIf { it.isJsonPrimitive }?.asDouble ?: 1.0

        var position = elapsedMs
        // Extrapolates from the snapshot time. With elapsed 30000 ms, an update 10000 ms ago and
        // rate 1.0, the position is 40000 ms, then clamped to the duration if one is known.
        if (playing && updateMs > 0) position += ((nowMs - updateMs).coerceAtLeast(0) * rate).toLong()
        val duration = longOf(json, "durationMicros") / 1_000
        // The bundle identifier serves as the player name, and also as the title when the title is
        // empty.
        val player = string(json, "bundleIdentifier") ?: "macos"

        return MediaInfo(
            player = player,
            title = title.ifEmpty { player },
            artist = artist,
            artUrl = null,
            playing = playing,
            positionMs = if (duration > 0) position.coerceIn(0, duration) else position.coerceAtLeast(0),
            lengthMs = duration,
            canNext = true,
            canPrevious = true,
            canToggle = true,
            artBytes = artwork(string(json, "artworkData")),
            sampledAtMs = nowMs,
        )
    }

    /** Decodes artwork at most once per distinct encoded blob. */
    private fun artwork(base64: String?): ByteArray? {
        // Decodes only when the encoded string changes; a failed decode is cached as null for that
        // same string.
        if (base64 == null) return null
        if (base64 != artSource) {
            artSource = base64
            artBytes = runCatching { Base64.getMimeDecoder().decode(base64) }.getOrNull()
        }
        return artBytes
    }

    private fun startStream() {
        val adapter = this.adapter ?: return
        // Daemon thread, so it does not keep the JVM alive.
        streamThread = thread(isDaemon = true, name = "EvergreenHUD Media Stream") {
            var backoff = BACKOFF_START_MS
            while (!Thread.currentThread().isInterrupted) {
                val started = System.currentTimeMillis()
                // A start failure or read error is swallowed and counts as a short run.
                runCatching { runStream(adapter) }
                streaming = false
                if (Thread.currentThread().isInterrupted) return@thread

                if (System.currentTimeMillis() - started >= HEALTHY_RUN_MS) {
                    backoff = BACKOFF_START_MS
                    synchronized(this) { failedRuns = 0 }
                } else {
                    synchronized(this) { failedRuns++ }
                }
                // Three short runs end the thread; poll then uses pollOnce.
                if (failedRuns >= STREAM_GIVE_UP) return@thread

                // An interrupt during the sleep, as from close, ends the thread.
                if (runCatching { Thread.sleep(backoff) }.isFailure) return@thread
                backoff = (backoff * 2).coerceAtMost(BACKOFF_MAX_MS)
            }
        }
    }

    private fun runStream(adapter: Adapter) {
        // --debounce=100 is passed through to the adapter's stream mode; stderr is discarded so it
        // cannot fill a pipe buffer and block the process.
        val process = ProcessBuilder(adapter.command("stream", "--micros", "--debounce=100"))
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        this.process = process
        // The adapter gets no input, so stdin is closed at once.
        process.outputStream.close()
        process.inputStream.bufferedReader().useLines { lines ->
            for (line in lines) {
                // Lines over 12 Mi characters are skipped rather than merged.
                if (line.length > MAX_RECORD_CHARS) continue
                streaming = true
                payload = merge(payload, line)
            }
        }
        // Gives the process up to a second to exit after its stdout ends.
        process.waitFor(1, TimeUnit.SECONDS)
    }

    private fun pollOnce() {
        val adapter = this.adapter ?: return
        val now = System.currentTimeMillis()
        // Rate-limits fallback gets to one per FALLBACK_POLL_MS.
        if (now - fallbackAt < FALLBACK_POLL_MS) return
        fallbackAt = now
        // Each get result replaces the payload wholesale; a failed run or bad JSON clears it to
        // null.
        payload = runProcess(adapter.command("get", "--micros"), 5)?.let { json ->
            runCatching { JsonParser.parseString(json) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
        }
    }

    /**
     * Finds the adapter. An explicit env override wins outright; otherwise the bundled
     * launcher plus framework are extracted to a temporary location keyed by a hash of
     * their content, and the result is used only if both are present there.
     */
    private fun locate(): Adapter? {
        // The override applies only when both variables are set, and is used only if the script is
        // a file and the framework a directory.
        val envScript = System.getenv("MEDIAREMOTE_ADAPTER_SCRIPT_PATH")?.let { File(it) }
        val envFramework = System.getenv("MEDIAREMOTE_ADAPTER_FRAMEWORK_PATH")?.let { File(it) }
        if (envScript != null && envFramework != null) {
            return Adapter(envScript, envFramework).takeIf { envScript.isFile && envFramework.isDirectory }
        }

        // Both bundled resources are required; if either is missing there is no adapter.
        val zip = MacMedia::class.java.getResourceAsStream(FRAMEWORK_RESOURCE)?.use { it.readAllBytes() }
            ?: return null
        val script = MacMedia::class.java.getResourceAsStream(SCRIPT_RESOURCE)?.use { it.readAllBytes() }
            ?: return null
        // The first 8 bytes of the hash become 16 hex characters, so any change to either resource
        // selects a new directory.
        val mark = MessageDigest.getInstance("SHA-256").digest(zip + script)
            .copyOf(8).joinToString("") { "%02x".format(it) }

        val root = File(File(System.getProperty("java.io.tmpdir"), "evergreenhud-mediaremote"), mark)
        val installedScript = File(root, "mediaremote-adapter.pl")
        val installedFramework = File(root, "MediaRemoteAdapter.framework")
        // A root is reused only if both directories belong to this user without group or other
        // write access and the script matches the bundled bytes.
        fun installed(): Boolean =
            installedScript.isFile && installedFramework.isDirectory
                && ownedPrivately(root.parentFile) && ownedPrivately(root)
                && runCatching { installedScript.readBytes().contentEquals(script) }.getOrDefault(false)
        if (installed()) return Adapter(installedScript, installedFramework)

        // Extract into a private sibling and move it into place atomically, so a
        // partially written root is never in place. Losing the rename race to a
        // complete root is fine.
        val staging = java.nio.file.Files.createTempDirectory("evergreenhud-mediaremote-").toFile()
        try {
            val archive = File(staging, "framework.zip").apply { writeBytes(zip) }
            File(staging, "mediaremote-adapter.pl").writeBytes(script)
            // ditto -x -k unpacks the zip archive into staging.
            val rc = ProcessBuilder(DITTO, "-x", "-k", archive.path, staging.path)
                .start().waitFor()
            val extracted = rc == 0 && File(staging, "MediaRemoteAdapter.framework").isDirectory
            if (!extracted) return null
            // Removed so the archive is not moved into the root.
            archive.delete()

            root.parentFile.mkdirs()
            // A failed move is accepted when a complete root is already present, for example one
            // placed by another process.
            if (!runCatching {
                    java.nio.file.Files.move(
                        staging.toPath(), root.toPath(),
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                    )
                }.isSuccess && !installed()
            ) {
                // The move failed and the existing root is incomplete; replace it.
                root.deleteRecursively()
                runCatching {
                    java.nio.file.Files.move(
                        staging.toPath(), root.toPath(),
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                    )
                }
            }
            // The result is used only after the installed checks pass.
            if (!installed()) return null
        } finally {
            // After a successful move the staging path no longer exists, so this deletes nothing.
            staging.deleteRecursively()
        }

        return Adapter(installedScript, installedFramework)
    }

    /** True if [file] belongs to the current user and nobody else may write to it. */
    private fun ownedPrivately(file: File): Boolean = runCatching {
        val path = file.toPath()
        val owner = java.nio.file.Files.getOwner(path, java.nio.file.LinkOption.NOFOLLOW_LINKS).name
        val perms = java.nio.file.Files.getPosixFilePermissions(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)
        owner == System.getProperty("user.name")
            && java.nio.file.attribute.PosixFilePermission.GROUP_WRITE !in perms
            && java.nio.file.attribute.PosixFilePermission.OTHERS_WRITE !in perms
    }.getOrDefault(false)

    /**
     * Empty strings count as absent.
     */
    private fun string(json: JsonObject, key: String): String? =
        json[key]?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotEmpty() }

    /**
     * Read as a double and truncated, so fractional or exponent forms parse; a missing or
     * non-primitive value gives 0.
     */
    private fun longOf(json: JsonObject, key: String): Long =
        json[key]?.takeIf { it.isJsonPrimitive }?.asDouble?.toLong() ?: 0

    private class Adapter(val script: File, val framework: File) {
        /**
         * Argument order for every adapter call: perl, then the script, then the framework path,
         * then the subcommand arguments.
         */
        fun command(vararg args: String): List<String> =
            listOf(PERL, script.path, framework.path) + args
    }

    // MediaRemote command ids passed to the adapter's ``send``.
    private const val COMMAND_TOGGLE = 2
    private const val COMMAND_NEXT = 4
    private const val COMMAND_PREVIOUS = 5

    /**
     * Number of consecutive short stream runs before falling back to polling.
     */
    private const val STREAM_GIVE_UP = 3
    private const val MAX_RECORD_CHARS = 12 * 1024 * 1024
}
