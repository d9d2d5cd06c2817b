package org.melmevik.evergreenhud.client.utils.battery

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
}
