/*
 * Reads the Mac's internal battery status through the IOKit power-source functions and
 * CoreFoundation, bound with JNA, and turns it into a Battery. obtain wraps read, which copies the
 * power-source snapshot and its source list, then walks each source's description dictionary until
 * it finds a present internal battery. Dictionary entries are looked up with the lazily created
 * key strings, which all calls share, and compared with CFEqual. Any thrown error, or no matching
 * source, gives Battery.UnknownBattery. Low power mode is read separately through an Objective-C
 * message to NSProcessInfo.
 */
package org.melmevik.evergreenhud.client.utils.battery

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import kotlin.math.roundToInt

object MacBattery {
    private const val UTF8 = 0x08000100
    private const val CF_NUMBER_INT = 9

    private val keyType: Pointer by lazy { cfString("Type") }
    private val keyPresent: Pointer by lazy { cfString("Is Present") }
    private val keyCurrent: Pointer by lazy { cfString("Current Capacity") }
    private val keyMax: Pointer by lazy { cfString("Max Capacity") }
    private val keyState: Pointer by lazy { cfString("Power Source State") }
    private val internalBattery: Pointer by lazy { cfString("InternalBattery") }
    private val acPower: Pointer by lazy { cfString("AC Power") }

    /**
     * runCatching also catches failures to load the native libraries, so this never throws.
     */
    fun obtain(): Battery {
        return runCatching { read() }.getOrNull() ?: Battery.UnknownBattery
    }

    private fun read(): Battery? {
        val info = IOKit.INSTANCE.IOPSCopyPowerSourcesInfo() ?: return null
        // info and list come from Copy functions, so they are owned here and released in nested
        // finally blocks: list first, then info.
        try {
            val list = IOKit.INSTANCE.IOPSCopyPowerSourcesList(info) ?: return null
            try {
                val count = CF.INSTANCE.CFArrayGetCount(list)
                for (i in 0 until count) {
                    // Values from Get functions are borrowed from the array or snapshot, so they
                    // are not released.
                    val source = CF.INSTANCE.CFArrayGetValueAtIndex(list, i) ?: continue
                    val desc = IOKit.INSTANCE.IOPSGetPowerSourceDescription(info, source) ?: continue
                    if (!matches(desc, keyType, internalBattery)) continue
                    // Only an explicit false skips the source; a missing key counts as present.
                    if (bool(desc, keyPresent) == false) continue
                    val current = int(desc, keyCurrent) ?: continue
                    // A missing or non-positive max falls back to 100, so current is then read as
                    // a percent. For example, current 4500 with max 5000 gives 90, and current 87
                    // with no max gives 87; the result is clamped to 0..100.
                    val max = (int(desc, keyMax) ?: 100).takeIf { it > 0 } ?: 100
                    // Any AC power state counts as charging, even at full capacity.
                    val onAc = matches(desc, keyState, acPower)
                    // The estimate is used only on battery; a zero or negative estimate becomes
                    // -1.
                    val remaining = IOKit.INSTANCE.IOPSGetTimeRemainingEstimate()
                    return Battery.ManualBattery(
                        percentages = ((current * 100f) / max).roundToInt().coerceIn(0, 100),
                        isCharging = onAc,
                        secondsLeft = if (!onAc && remaining > 0) remaining.toInt() else -1,
                        isBatterySaverEnabled = lowPowerMode(),
                    )
                }
                return null
            } finally {
                CF.INSTANCE.CFRelease(list)
            }
        } finally {
            CF.INSTANCE.CFRelease(info)
        }
    }

    /**
     * Sends processInfo to the NSProcessInfo class and uses the returned object as the receiver
     * for the second message; any failure gives false.
     */
    private fun lowPowerMode(): Boolean = runCatching {
        val processInfo = ObjC.INSTANCE.objc_msgSend(
            ObjC.INSTANCE.objc_getClass("NSProcessInfo"),
            ObjC.INSTANCE.sel_registerName("processInfo"),
        )
        // The BOOL result sits in the low byte of the returned register
        ObjC.INSTANCE.objc_msgSend(
            Pointer(processInfo),
            ObjC.INSTANCE.sel_registerName("isLowPowerModeEnabled"),
        ) and 0xFFL != 0L
    }.getOrDefault(false)

    /**
     * The returned CFString is owned by the caller; the lazy keys keep theirs for the life of the
     * process.
     */
    private fun cfString(value: String): Pointer =
        CF.INSTANCE.CFStringCreateWithCString(null, value, UTF8)

    private fun value(dict: Pointer, key: Pointer): Pointer? =
        CF.INSTANCE.CFDictionaryGetValue(dict, key)

    /**
     * Returns false when the key is absent.
     */
    private fun matches(dict: Pointer, key: Pointer, expected: Pointer): Boolean {
        val p = value(dict, key) ?: return false
        return CF.INSTANCE.CFEqual(p, expected).toInt() != 0
    }

    private fun bool(dict: Pointer, key: Pointer): Boolean? {
        val p = value(dict, key) ?: return null
        return CF.INSTANCE.CFBooleanGetValue(p).toInt() != 0
    }

    /**
     * Returns null when the key is absent or CFNumberGetValue reports that the conversion failed.
     */
    private fun int(dict: Pointer, key: Pointer): Int? {
        val number = value(dict, key) ?: return null
        val out = IntByReference()
        return if (CF.INSTANCE.CFNumberGetValue(number, CF_NUMBER_INT, out).toInt() != 0) out.value else null
    }

    /**
     * Each INSTANCE loads its library on first use, so a load error surfaces inside obtain's
     * runCatching.
     */
    private interface IOKit : Library {
        fun IOPSCopyPowerSourcesInfo(): Pointer?
        fun IOPSCopyPowerSourcesList(blob: Pointer): Pointer?
        fun IOPSGetPowerSourceDescription(blob: Pointer, source: Pointer): Pointer?
        fun IOPSGetTimeRemainingEstimate(): Double

        companion object {
            val INSTANCE: IOKit = Native.loadLibrary("IOKit", IOKit::class.java)
        }
    }

    private interface CF : Library {
        fun CFArrayGetCount(array: Pointer): Long
        fun CFArrayGetValueAtIndex(array: Pointer, index: Long): Pointer?
        fun CFDictionaryGetValue(dict: Pointer, key: Pointer): Pointer?
        fun CFStringCreateWithCString(allocator: Pointer?, value: String, encoding: Int): Pointer
        /**
         * These CoreFoundation calls return a one-byte Boolean; any nonzero value means true.
         */
        fun CFNumberGetValue(number: Pointer, type: Int, out: IntByReference): Byte
        fun CFBooleanGetValue(value: Pointer): Byte
        fun CFEqual(a: Pointer, b: Pointer): Byte
        fun CFRelease(ref: Pointer)

        companion object {
            val INSTANCE: CF = Native.loadLibrary("CoreFoundation", CF::class.java)
        }
    }

    private interface ObjC : Library {
        fun objc_getClass(name: String): Pointer
        fun sel_registerName(name: String): Pointer
        /**
         * A single Long return type serves both the object pointer and the BOOL reply.
         */
        fun objc_msgSend(receiver: Pointer, selector: Pointer): Long

        companion object {
            val INSTANCE: ObjC = Native.loadLibrary("objc", ObjC::class.java)
        }
    }
}
