/*
 * Holds one snapshot of a player's track state, timestamped so its playback position can be
 * extrapolated.
 */
package org.melmevik.evergreenhud.client.utils.media

data class MediaInfo(
    val player: String,
    val title: String,
    val artist: String,
    val artUrl: String?,
    val playing: Boolean,
    val positionMs: Long,
    val lengthMs: Long,
    val canPrevious: Boolean,
    val canNext: Boolean,
    val canToggle: Boolean,
    val artBytes: ByteArray? = null,
    val sampledAtMs: Long = System.currentTimeMillis(),
) {
    /**
     * If playing with positionMs 10000 sampled 2000 ms ago, this gives 12000, capped at lengthMs
     * when it is positive; when paused, or when nowMs is before sampledAtMs, nothing is added.
     */
    fun positionAt(nowMs: Long): Long {
        val dt = if (playing) (nowMs - sampledAtMs).coerceAtLeast(0L) else 0L
        val pos = positionMs + dt
        return if (lengthMs > 0) pos.coerceAtMost(lengthMs) else pos
    }
}
