/*
 * Checks the battery backends and the shared poller. LinuxBattery.obtain reads a folder of supply
 * folders, each with one value per file, so temp folders can stand in for sysfs. Battery.latest
 * holds a reading only while acquire calls outnumber release calls.
 */
package org.melmevik.evergreenhud

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import org.apache.commons.lang3.SystemUtils
import org.melmevik.evergreenhud.client.utils.battery.Battery
import org.melmevik.evergreenhud.client.utils.battery.LinuxBattery
import org.melmevik.evergreenhud.client.utils.battery.MacBattery

/** The battery backends against sysfs-like folders, and the shared poller. */
class BatteryTest {
    /**
     * Writes each value with a trailing newline, as sysfs files have one.
     */
    private fun supply(root: File, name: String, vararg files: Pair<String, Any>) =
        File(root, name).apply { mkdirs(); for ((k, v) in files) File(this, k).writeText("$v\n") }

    /**
     * Gathers the three readings so one assertEquals covers them.
     */
    private fun Battery.line() = listOf(percentages, isCharging, secondsLeft)

    @Test
    fun `linux packs, mains, device batteries and the capacity fallback`() {
        val root = Files.createTempDirectory("power_supply").toFile()
        assertSame(Battery.UnknownBattery, LinuxBattery.obtain(File(root, "missing")))
        // A missing folder and an empty one both give the shared UnknownBattery object.
        assertSame(Battery.UnknownBattery, LinuxBattery.obtain(root))

        val bat = supply(root, "BAT0", "type" to "Battery", "status" to "Discharging", "energy_now" to 30_000_000,
            "energy_full" to 60_000_000, "power_now" to 10_000_000)
        val ac = supply(root, "AC", "type" to "Mains", "online" to 0)
        supply(root, "mouse", "type" to "Battery", "scope" to "Device", "capacity" to 5, "status" to "Discharging")
        // 30,000,000 of 60,000,000 is 50%, and 30,000,000 / 10,000,000 = 3 h = 10,800 s; the mouse
        // battery, with scope Device, doesn't count.
        assertEquals(listOf(50, false, 10_800), LinuxBattery.obtain(root).line())

        File(ac, "online").writeText("1")
        File(bat, "status").writeText("Charging")
        // While charging, secondsLeft is −1.
        assertEquals(listOf(50, true, -1), LinuxBattery.obtain(root).line())

        File(bat, "energy_now").delete()
        File(bat, "energy_full").delete()
        File(bat, "capacity").writeText("42")
        // Without energy files, the capacity file gives the percentage.
        assertEquals(42, LinuxBattery.obtain(root).percentages)
        root.deleteRecursively()
    }

    @Test
    fun `mac backend off a mac is unknown`() {
        if (!SystemUtils.IS_OS_MAC) assertSame(Battery.UnknownBattery, MacBattery.obtain())
    }

    @Test
    fun `the poller runs while anyone holds it`() {
        fun waitForReading(): Battery? {
            // Polls for up to about 5 seconds (100 × 50 ms) for the poller's first reading.
            repeat(100) { Battery.latest?.let { return it }; Thread.sleep(50) }
            return null
        }
        Battery.acquire()
        Battery.acquire()
        assertNotNull(waitForReading())
        Battery.release()
        // One holder is still left after the first release, so the reading stays.
        assertNotNull(Battery.latest, "one holder left")
        Battery.release()
        // After the last holder releases, latest goes back to null.
        assertNull(Battery.latest)
        Battery.release() // more releases than holders are ignored
        Battery.acquire()
        assertNotNull(waitForReading())
        Battery.release()
        assertNull(Battery.latest)
    }
}
