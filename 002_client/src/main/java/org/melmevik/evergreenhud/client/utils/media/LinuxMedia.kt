/*
 * Reads and controls MPRIS2 media players over a lazily opened session-bus connection. Each poll
 * drains pending signals and relists the player names when a NameOwnerChanged signal has set the
 * flag or 30 s have passed. It then fetches every player's Player properties, parses them into
 * MediaInfo and lets pickActive choose one, passing it the last player seen playing. All public
 * methods are synchronized over the shared connection and player state, and any failure closes the
 * connection so that the next call reconnects.
 */
package org.melmevik.evergreenhud.client.utils.media

/**
 * Enumerates and controls the players on the session bus that implement the MPRIS2 interface, read and
 * driven over a [DBusConnection]; any player that registers an `org.mpris.MediaPlayer2` name is picked up.
 */
object LinuxMedia : MediaBackend {
    private const val PREFIX = "org.mpris.MediaPlayer2."
    private const val PATH = "/org/mpris/MediaPlayer2"
    private const val PLAYER = "org.mpris.MediaPlayer2.Player"
    private const val BUS = "org.freedesktop.DBus"
    private const val BUS_PATH = "/org/freedesktop/DBus"
    private const val PROPERTIES = "org.freedesktop.DBus.Properties"
    private const val REDISCOVER_MS = 30_000L
    private const val OWNER_MATCH =
        "type='signal',sender='org.freedesktop.DBus',interface='org.freedesktop.DBus'," +
            "member='NameOwnerChanged',arg0namespace='org.mpris.MediaPlayer2'"

    private var connection: DBusConnection? = null
    private var players = emptyList<String>()
    /**
     * Zero makes the first poll relist names at once, since any real clock reading minus zero
     * exceeds 30 000 ms.
     */
    private var discoveredAt = 0L
    private var ownersChanged = false
    /**
     * Only set when the chosen player is playing, and kept across close().
     */
    private var lastActive: String? = null

    /**
     * Opens and closes a separate connection only to probe the bus, without touching the cached
     * one.
     */
    fun isAvailable(): Boolean = System.getProperty("os.name")?.contains("linux", true) == true &&
        runCatching { DBusConnection.session().close() }.isSuccess

    @Synchronized
    override fun poll(): MediaInfo? {
        val bus = connect() ?: return null
        return try {
            bus.drain() // process pending signals, e.g. players starting/stopping
            discover(bus)
            // A player whose GetAll fails or yields no title or artist is skipped rather than
            // failing the whole poll.
            val infos = players.mapNotNull { name ->
                runCatching { properties(bus, name) }.getOrNull()?.let { parse(name, it) }
            }
            infos.pickActive(lastActive)?.also { if (it.playing) lastActive = it.player }
        } catch (e: Exception) {
            close() // drop a dead socket; the next poll reconnects cleanly
            null
        }
    }

    @Synchronized
    override fun send(player: String, command: MediaCommand) {
        val bus = connect() ?: return
        val method = when (command) {
            MediaCommand.Toggle -> "PlayPause"
            MediaCommand.Next -> "Next"
            MediaCommand.Previous -> "Previous"
        }
        // A failed call drops the connection, so the next poll or send opens a fresh one.
        runCatching { bus.call(player, PATH, PLAYER, method) }.onFailure { close() }
    }

    @Synchronized
    override fun close() {
        connection?.close()
        connection = null
        players = emptyList()
        // Resetting the timestamp forces a relisting on the first poll after reconnecting.
        discoveredAt = 0L
    }

    private fun connect(): DBusConnection? {
        connection?.let { return it }
        return runCatching {
            DBusConnection.session().also {
                it.onSignal = { msg ->
                    if (msg.member == "NameOwnerChanged") ownersChanged = true
                }
                // Without this match rule the bus would not deliver NameOwnerChanged for MPRIS
                // names, and new or closed players would only be noticed by the 30 s relisting. When
                // the call fails, the connection is closed, not left open.
                runCatching { it.call(BUS, BUS_PATH, BUS, "AddMatch", OWNER_MATCH) }.onFailure { _ -> it.close() }.getOrThrow()
                // Cached only after AddMatch succeeds; otherwise getOrThrow makes the outer
                // runCatching yield null.
                connection = it
            }
        }.getOrNull()
    }

    private fun discover(bus: DBusConnection) {
        val now = System.currentTimeMillis()
        // Example: listed at 10 000 and now 35 000 gives 25 000 < 30 000, so the cached list is
        // kept unless the flag is set.
        if (!ownersChanged && now - discoveredAt < REDISCOVER_MS) return
        ownersChanged = false
        discoveredAt = now

        @Suppress("UNCHECKED_CAST")
        val list = bus.call(BUS, BUS_PATH, BUS, "ListNames").firstOrNull() as? List<String> ?: emptyList()
        players = list.filter { it.startsWith(PREFIX) }
    }

    private fun properties(bus: DBusConnection, player: String): Map<*, *>? {
        // A reply that is not a map gives null, and poll then skips that player.
        return bus.call(player, PATH, PROPERTIES, "GetAll", PLAYER).firstOrNull() as? Map<*, *>
    }

    fun parse(player: String, props: Map<*, *>): MediaInfo? {
        val meta = props["Metadata"] as? Map<*, *>
        val title = meta?.get("xesam:title") as? String ?: ""
        // An artist list such as ["A", "B"] becomes "A, B".
        val artist = when (val a = meta?.get("xesam:artist")) {
            is List<*> -> a.joinToString(", ")
            is String -> a
            else -> ""
        }
        // When only the title is missing, the bus name without the prefix stands in, so
        // "org.mpris.MediaPlayer2.foo" becomes "foo".
        if (title.isEmpty() && artist.isEmpty()) return null
        // Position and mpris:length are microseconds: 2 500 000 gives 2500 ms. CanControl defaults
        // to true when absent, while next and previous default to false.
        return MediaInfo(
            player = player,
            title = title.ifEmpty { player.removePrefix(PREFIX) },
            artist = artist,
            artUrl = (meta?.get("mpris:artUrl") as? String)?.takeIf { it.isNotEmpty() },
            playing = props["PlaybackStatus"] == "Playing",
            positionMs = micros(props["Position"]) / 1000,
            lengthMs = micros(meta?.get("mpris:length")) / 1000,
            canPrevious = props["CanGoPrevious"] as? Boolean ?: false,
            canNext = props["CanGoNext"] as? Boolean ?: false,
            canToggle = props["CanControl"] as? Boolean ?: true
        )
    }

    // Accepts numeric values as well as numbers sent as strings
    private fun micros(value: Any?): Long = when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: 0L
        else -> 0L
    }
}
