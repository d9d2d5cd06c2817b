package org.melmevik.evergreenhud.client.hud.potion

/** An empty array allows everything; otherwise [value] must lie within one of the `[min, max]` pairs. */
internal fun FloatArray.allowsInRanges(value: Float): Boolean {
    if (isNotEmpty()) {
        // Pairs are read as [min, max], and an odd trailing value is ignored. For example, [0, 10,
        // 60, 120] allows 5 and 90 but not 30.
        val withinRange = (0 until size / 2).any { i ->
            value <= this[i * 2 + 1] && this[i * 2] <= value
        }
        if (!withinRange) return false
    }
    return true
}

internal fun FloatArray.isLegacyOff(): Boolean = size == 2 && this[0] == 0f && this[1] == 0f

/** Legacy `[0, 0]` meant "this filter is off"; it is cleared to an empty range list. */
internal fun EffectComponentSettings.normalizeLegacyRanges() {
    if (durationRange.isLegacyOff()) durationRange = floatArrayOf()
    if (amplifierRange.isLegacyOff()) amplifierRange = floatArrayOf()
}

internal fun EffectComponentSettings.migrateRanges(fromVersion: Int) {
    // Only settings saved before version 2 are normalized, so a [0, 0] saved later stays a real
    // range.
    if (fromVersion < 2) normalizeLegacyRanges()
}
