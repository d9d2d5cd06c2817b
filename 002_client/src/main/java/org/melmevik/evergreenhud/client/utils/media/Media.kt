package org.melmevik.evergreenhud.client.utils.media

import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Order is a playing player, then the last active one, then the first match. Players failing the
 * source filter are never chosen.
 */
fun List<MediaInfo>.pickActive(lastActive: String?): MediaInfo? {
    val candidates = filter { it.matchesSource() }
    return candidates.firstOrNull { it.playing }
        ?: candidates.firstOrNull { it.player == lastActive }
        ?: candidates.firstOrNull()
}

fun MediaInfo.matchesSource(): Boolean {
    val sources = MediaService.sources
    return sources.isEmpty() || sources.any { player.contains(it, ignoreCase = true) }
}

fun runProcess(command: List<String>, timeoutSeconds: Long = 3): String? = try {
    val process = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    // Closing stdin gives the command end of input instead of leaving it waiting until the
    // timeout.
    process.outputStream.close()
    // Read stdout on a daemon thread while waiting for the process with a timeout;
    // on timeout the process is destroyed and the reader is abandoned.
    val out = StringBuffer()
    val reader = thread(isDaemon = true) {
        runCatching { process.inputStream.bufferedReader().readText() }.onSuccess { out.append(it) }
    }
    if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
        process.destroyForcibly()
        return null
    }
    reader.join(1000)
    if (process.exitValue() == 0) out.toString() else null
} catch (_: Throwable) {
    null
}
