/*
 * Declares option-key and placeholder strings, plus private duration and amplifier caps.
 */
package org.melmevik.evergreenhud.client.hud.potion

const val OVERRIDDEN_OPTIONS = "overriddenOptions"
const val SEPARATE_FORMATTING = "separateFormatting"
const val EFFECT_PLACEHOLDER = "#effect"

private const val MAX_DURATION_SECONDS = 16777216f
private const val MAX_AMPLIFIER = 255f
