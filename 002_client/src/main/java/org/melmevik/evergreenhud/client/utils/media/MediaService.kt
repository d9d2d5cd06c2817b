package org.melmevik.evergreenhud.client.utils.media

import org.melmevik.compose.render.PolyBitmap
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Keeps the current [MediaInfo] polled up to date, sends transport commands, and owns the
 * cached album art. Polling only runs while something holds the service through [acquire]
 * (and gives it back with [release]). Only players that match the chosen [sources] are kept.
 *
 * The backend is created lazily on first use.
 */
object MediaService {
    private const val POLL_MS = 1000L

    /**
     * Null when no backend exists on this system; then acquire and send do nothing and polling
     * never starts.
     */
    private val backend: MediaBackend? by lazy { MediaBackend.get() }
    /**
     * One daemon thread runs every poll, command and close in turn, so the backend is never used
     * from two threads at once and the thread never keeps the JVM alive.
     */
    private val executor: ScheduledExecutorService by lazy {
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "EvergreenHUD Media").apply { isDaemon = true }
        }
    }

    /**
     * True when a media backend is available on this system.
     *
     * @see MediaBackend.get
     */
    fun isSupported(): Boolean = backend != null

    @Volatile
    var current: MediaInfo? = null
        private set

    @Volatile
    var art: PolyBitmap? = null
        private set

    @Volatile
    var artAccent: Int? = null
        private set

    @Volatile
    var artAverage: Int? = null
        private set

    @Volatile
    var artBlurSource: BlurSource? = null
        private set

    @Volatile
    var sources: List<String> = emptyList()

    private var task: ScheduledFuture<*>? = null
    private var users = 0

    @Synchronized
    fun acquire() {
        val backend = backend ?: return
        // Only the first holder starts polling; later ones just add to the count.
        if (users++ > 0) return
        // Fixed delay rather than fixed rate, so a slow poll pushes the next one back instead of
        // letting polls pile up.
        task = executor.scheduleWithFixedDelay({ runCatching { refresh(backend) } }, 0, POLL_MS, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    fun release() {
        // A release with no holders is ignored; only the last release stops polling.
        if (users == 0 || --users > 0) return
        // cancel(false) lets a poll already in progress finish.
        task?.cancel(false)
        // Queued on the poll thread, so the backend closes and the media is cleared after any
        // running refresh rather than during it, which would write its result back.
        executor.execute {
            backend?.close()
            current = null

            art = null
            artAccent = null
            artAverage = null
            artBlurSource = null
            // Clearing the key makes the next acquire load the art again, even for the same track.
            artKey = null
        }
        task = null
    }

    fun send(command: MediaCommand) {
        val backend = backend ?: return
        // Commands go to the player from the last kept poll; with nothing playing this does
        // nothing.
        val player = current?.player ?: return
        executor.execute {
            runCatching { backend.send(player, command) }
            refresh(backend) // status/position changed right away
        }
    }

    // Polls the backend and keeps the result only when it comes from a chosen source.
    private fun refresh(backend: MediaBackend) {
        // A failed poll counts as no media, which also clears the art.
        val info = runCatching { backend.poll() }.getOrNull()?.takeIf { it.matchesSource() }
        current = info
        loadArt(info)
    }

    // Art is only fetched, decoded and derived once per key (the art URL, or
    // `player|title|artist` for inline bytes) and reused while the key stays the same.
    // Everything derived from the artwork is dropped with it, so the accent and the blur can
    // never describe a different track than `art`.
    private var artKey: String? = null

    // Only these URI schemes are ever fetched for album art; anything else is rejected.
    private val ART_SCHEMES = setOf("http", "https", "file")

    private fun loadArt(info: MediaInfo?) {
        // For example "p|Song|Band" when only inline bytes exist; with neither a URL nor bytes the
        // key is null and the art is cleared.
        val key = info?.let { it.artUrl ?: if (it.artBytes != null) "${it.player}|${it.title}|${it.artist}" else null }
        if (key == artKey) return
        artKey = key
        art = null
        artAccent = null
        artAverage = null
        artBlurSource = null
        if (info == null || key == null) return
        val image = runCatching {
            // artUrl is non-null here because a key only exists with bytes or a URL. A failed
            // fetch or decode leaves every art value null while artKey stays set, so it is not
            // retried until the key changes.
            val bytes = info.artBytes ?: fetch(info.artUrl!!)
            PolyBitmap.decode(bytes)
        }.getOrNull()

        // Derive the accent (colour-tinted lyrics) and the blur first and publish the art last,
        // so the three never disagree about which image is current.
        artAccent = image?.vividColor()
        artAverage = image?.averageColor()
        artBlurSource = image?.let(::blurSource)
        art = image
    }

    private fun fetch(url: String): ByteArray {
        val uri = URI(url)
        // A failed require throws, and runCatching in loadArt turns that into no art.
        require(uri.scheme in ART_SCHEMES)
        val connection = uri.toURL().openConnection()
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        // At most 4 * 1024 * 1024 = 4,194,304 bytes are read; anything longer is cut off.
        return connection.getInputStream().use { it.readNBytes(4 * 1024 * 1024) } // album art is small; cap it anyway
    }

    // The brightest channel of the vivid colour is lifted to at least this, so even a dark
    // image gives a clearly legible tint.
    private const val MIN_BRIGHTNESS = 170.0

    // Below this much summed colourfulness (per-pixel `(max-min)/255`, squared, over the sampled
    // grid) the image is considered essentially monochrome; falling back to a plain average then
    // gives a neutral grey instead of amplifying the faint tint a greyscale photo might carry.
    private const val MIN_VIVID = 2.0

    /**
     * An accent colour for [this] image, for tinting UI sitting on top of the shown art
     * (karaoke lyrics). A plain average (see [averageColor]) washes toward grey in any
     * multi-coloured image. Instead each pixel of a 24x24 sample grid votes with weight
     * `((max - min) / 255)^2`, so strongly saturated pixels dominate and near-grey pixels barely
     * contribute. If nothing is actually vivid (see [MIN_VIVID]) the plain average of the
     * samples is used.
     *
     * Once the hue is chosen, every channel is scaled up by the same factor until the brightest
     * one reaches [MIN_BRIGHTNESS], then clamped to 0..255.
     */
    private fun PolyBitmap.vividColor(): Int {
        var wr = 0.0
        var wg = 0.0
        var wb = 0.0
        var wsum = 0.0
        var rawR = 0.0
        var rawG = 0.0
        var rawB = 0.0
        for (y in 0 until 24) for (x in 0 until 24) {
            // Samples the centre of each 1/48 cell of the image in RGBA byte order. With width
            // 300, x = 0 reads column 6 and x = 23 reads column 293.
            val i = ((y * 2 + 1) * height / 48 * width + (x * 2 + 1) * width / 48) * 4
            val r = pixels[i].toInt() and 255
            val g = pixels[i + 1].toInt() and 255
            val b = pixels[i + 2].toInt() and 255
            // Pure red (255, 0, 0) gets weight 1, and any grey gets 0.
            val sat = (maxOf(r, g, b) - minOf(r, g, b)) / 255.0
            val w = sat * sat
            wr += r * w
            wg += g * w
            wb += b * w
            wsum += w
            rawR += r
            rawG += g
            rawB += b
        }
        // Reaching 2.0 takes about two fully saturated samples out of the 576.
        val useWeighted = wsum >= MIN_VIVID
        val sampleCount = 24 * 24
        val denom = if (useWeighted) wsum else sampleCount.toDouble()
        var r = if (useWeighted) wr / denom else rawR / denom
        var g = if (useWeighted) wg / denom else rawG / denom
        var b = if (useWeighted) wb / denom else rawB / denom
        val luma = maxOf(r, g, b)
        // For example (60, 30, 0) has luma 60 and scale 170/60 ≈ 2.83, giving (170, 85, 0). Pure
        // black (luma 0) stays black.
        if (luma > 0 && luma < MIN_BRIGHTNESS) {
            val scale = MIN_BRIGHTNESS / luma
            r *= scale
            g *= scale
            b *= scale
        }
        return (0xFF shl 24) or ((r.toInt().coerceIn(0, 255)) shl 16) or
                ((g.toInt().coerceIn(0, 255)) shl 8) or (b.toInt().coerceIn(0, 255))
    }

    // The mean colour over every pixel of the image, or null for an empty image. Unlike
    // vividColor this has no bias toward the image's saturated accents.
    private fun PolyBitmap.averageColor(): Int? {
        val p = pixels
        // Long sums, because an Int would overflow above about 8.4 million pixels at 255 per
        // channel.
        var r = 0L
        var g = 0L
        var b = 0L
        var i = 0
        while (i < p.size) {
            r += (p[i].toInt() and 255)
            g += (p[i + 1].toInt() and 255)
            b += (p[i + 2].toInt() and 255)
            i += 4
        }
        val n = (p.size / 4).toLong()
        if (n == 0L) return null
        return (0xFF shl 24) or ((r / n).toInt() shl 16) or ((g / n).toInt() shl 8) or (b / n).toInt()
    }
}
