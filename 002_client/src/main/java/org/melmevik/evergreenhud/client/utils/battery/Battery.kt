package org.melmevik.evergreenhud.client.utils.battery

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.apache.commons.lang3.SystemUtils

private const val POLL_SECONDS = 5L

interface Battery {
    val percentages: Int
    val isCharging: Boolean
    val secondsLeft: Int
    val isBatterySaverEnabled: Boolean

    /**
     * Returned when no reading is possible; -1 marks percentage and seconds left as unknown.
     */
    object UnknownBattery : Battery {
        override val percentages: Int = -1
        override val isCharging: Boolean = false
        override val secondsLeft: Int = -1
        override val isBatterySaverEnabled: Boolean = false
    }

    /**
     * Holds a fixed snapshot; its values never change after construction.
     */
    class ManualBattery(
        override val percentages: Int,
        override val isCharging: Boolean,
        override val secondsLeft: Int,
        override val isBatterySaverEnabled: Boolean,
    ) : Battery

    companion object {
        /** The last reading of the polled backend, or null while nobody holds the poller or before its first poll. */
        @Volatile
        var latest: Battery? = null
            private set

        private var users = 0
        private var poller: ScheduledExecutorService? = null

        /** Holds the poller: the first holder starts reading the backend every [POLL_SECONDS]. */
        @Synchronized
        fun acquire() {
            if (users++ > 0) return
            val started = Executors.newSingleThreadScheduledExecutor { Thread(it, "Battery poller").apply { isDaemon = true } }
            poller = started
            started.scheduleWithFixedDelay({
                val reading = obtain()
                // A reading finished after the last release is dropped.
                synchronized(this) { if (poller === started) latest = reading }
            }, 0, POLL_SECONDS, TimeUnit.SECONDS)
        }

        /** Lets go of the poller: the last holder stops it and forgets the reading. */
        @Synchronized
        fun release() {
            if (users == 0 || --users > 0) return
            poller?.shutdownNow()
            poller = null
            latest = null
        }

        /** Reads the backend of this OS; an OS without one has an unknown battery. */
        internal fun obtain(): Battery = when {
            SystemUtils.IS_OS_LINUX -> LinuxBattery.obtain()
            SystemUtils.IS_OS_MAC -> MacBattery.obtain()
            else -> UnknownBattery
        }
    }
}
