/*
 * Exposes one effect's display settings through EffectComponentValues by reading them live from an
 * EffectComponentSettings object. Case type always comes from the HUD lambda. Formatting comes
 * from the HUD lambda unless separateFormatting is set. Every other value passes straight through.
 * Nothing is cached, so each read reflects the current settings.
 */
package org.melmevik.evergreenhud.client.hud.potion

import org.melmevik.compose.render.PolyColor

/**
 * Both lambdas are called on every read of caseType, and on every formatting read while
 * separateFormatting is off, so they must return the HUD's current values.
 */
class GlobalEffectValues(
    private val settings: EffectComponentSettings,
    private val hudCaseType: () -> Int,
    private val hudFormatting: () -> BooleanArray
) : EffectComponentValues {
    override val caseType: Int get() = hudCaseType()
    /**
     * With separateFormatting off, name and duration formatting both return the same hudFormatting
     * result.
     */
    override val nameFormatting: BooleanArray get() = if (settings.separateFormatting) settings.nameFormatting else hudFormatting()
    override val durationFormatting: BooleanArray get() = if (settings.separateFormatting) settings.durationFormatting else hudFormatting()
    override val iconEnabled: Boolean get() = settings.iconEnabled
    override val iconBlink: Boolean get() = settings.iconBlink
    override val iconSpacing: Float get() = settings.iconSpacing
    override val nameEnabled: Boolean get() = settings.nameEnabled
    override val customName: String get() = settings.customName
    override val nameBlink: Boolean get() = settings.nameBlink
    override val nameColor: PolyColor get() = settings.nameColor
    override val showAmplifier: Boolean get() = settings.showAmplifier
    override val amplifierStyle: Int get() = settings.amplifierStyle
    override val durationEnabled: Boolean get() = settings.durationEnabled
    override val durationBlink: Boolean get() = settings.durationBlink
    override val durationColor: PolyColor get() = settings.durationColor
    override val showEffects: Boolean get() = settings.showEffects
    override val ambientFilter: BooleanArray get() = settings.ambientFilter
    override val categoryFilter: BooleanArray get() = settings.categoryFilter
    override val permanentEffects: BooleanArray get() = settings.permanentEffects
    override val durationRange: FloatArray get() = settings.durationRange
    override val amplifierRange: FloatArray get() = settings.amplifierRange
    override val blinkThreshold: Float get() = settings.blinkThreshold
}
