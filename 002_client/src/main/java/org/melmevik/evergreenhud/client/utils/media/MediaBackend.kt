/*
 * Defines a polling and control interface for media players, plus a factory that picks the backend
 * for the current operating system.
 */
package org.melmevik.evergreenhud.client.utils.media

import org.apache.commons.lang3.SystemUtils

interface MediaBackend {
    fun poll(): MediaInfo?
    fun send(player: String, command: MediaCommand)
    fun close() {}

    companion object {
        /**
         * Returns null on other systems, or when that platform's backend reports itself
         * unavailable.
         */
        fun get(): MediaBackend? = when {
            SystemUtils.IS_OS_LINUX -> if (LinuxMedia.isAvailable()) LinuxMedia else null

            SystemUtils.IS_OS_WINDOWS -> if (WindowsMedia.isAvailable) WindowsMedia else null
            SystemUtils.IS_OS_MAC -> if (MacMedia.isAvailable()) MacMedia else null
            else -> null
        }
    }
}
