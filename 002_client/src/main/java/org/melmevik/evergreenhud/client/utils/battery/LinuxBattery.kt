/*
 * Reads Linux sysfs power-supply entries and merges every system battery into one Battery reading.
 * Packs are chosen by type, charging comes from an online mains supply or any pack's status, and
 * percentage and time left come from summed energy or charge values. Any file that cannot be read
 * counts as absent instead of failing.
 */
package org.melmevik.evergreenhud.client.utils.battery

import java.io.File
import kotlin.math.abs
import kotlin.math.roundToInt

object LinuxBattery {

    private val POWER_SUPPLY = File("/sys/class/power_supply")

    fun obtain(root: File = POWER_SUPPLY): Battery {
        val entries = root.listFiles() ?: return Battery.UnknownBattery

        // Supplies whose scope reads Device are left out, so they never enter the sums.
        val packs = entries.filter {
            read(it, "type") == "Battery" && read(it, "scope") != "Device"
        }
        if (packs.isEmpty()) return Battery.UnknownBattery

        val acOnline = entries.any {
            read(it, "type") == "Mains" && read(it, "online") == "1"
        }
        val statuses = packs.map { read(it, "status") }
        val charging = acOnline || "Charging" in statuses

        val energyNow = packs.sumOf { energy(it, "now") }
        val energyFull = packs.sumOf { energy(it, "full") }
        // Prefer the summed energy/charge values; fall back to the average reported capacity
        val percentage = when {
            // Two packs at 30 and 50 of 60 full give 80 * 100 / 120 = 66.7, rounded to 67.
            energyFull > 0L -> (energyNow * 100.0 / energyFull).roundToInt()
            else -> packs.mapNotNull { read(it, "capacity")?.toIntOrNull() }
                .average().takeUnless(Double::isNaN)?.roundToInt() ?: return Battery.UnknownBattery
        }

        val rate = packs.sumOf(::draw)
        // Remaining time in seconds, or -1 when not discharging or the draw is unknown
        val secondsLeft = if (!charging && "Discharging" in statuses && rate > 0L) {
            (energyNow * 3600 / rate).toInt()
        } else -1

        val batterySaver = readOrNull(File("/sys/firmware/acpi/platform_profile")) == "low-power"

        return Battery.ManualBattery(percentage.coerceIn(0, 100), charging, secondsLeft, batterySaver)
    }

    private fun energy(dir: File, measure: String): Long =
        dir.long("energy_$measure") ?: dir.long("charge_$measure") ?: 0L

    /**
     * abs makes a negative reading count as draw too.
     */
    private fun draw(dir: File): Long =
        abs(dir.long("power_now") ?: dir.long("current_now") ?: 0L)

    private fun File.long(name: String): Long? = read(this, name)?.toLongOrNull()

    private fun read(dir: File, name: String): String? = readOrNull(File(dir, name))

    /**
     * trim drops the trailing newline; any read error yields null.
     */
    private fun readOrNull(file: File): String? =
        runCatching { file.readText().trim() }.getOrNull()
}
