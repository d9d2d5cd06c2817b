package org.melmevik.evergreenhud.client.hud.keystrokes

/**
 * Key size in layout units. The default spacebar sizes derive from it.
 */
private const val KEY = 16f
private const val CPS_SCALE = 0.5f
private const val DEFAULT_GAP = 2f
private const val LINE_GAP = 1f
/**
 * Five less than a key, so 11 when KEY is 16.
 */
private const val DEFAULT_SPACE_H = KEY - 5f
/**
 * Tracks KEY the same way as the spacebar height, giving 11.
 */
private const val DEFAULT_SPACE_LINE_W = KEY - 5f
private const val DEFAULT_SPACE_LINE_H = 1f
private const val FONT = 8f

/** CPS display modes. */
private const val CPS_NONE = 0
private const val CPS_SMALL = 1
private const val CPS_LARGE = 2
private const val CPS_ONLY = 3

private const val ROW_MOVEMENT = "Movement"
private const val ROW_SPACEBAR = "Spacebar"
private const val ROW_MOUSE = "Mouse"
private const val ROW_SPRINT = "Sprint"
private const val ROW_SNEAK = "Sneak"

private const val MODE_NORMAL = 0
private const val MODE_CUSTOM = 1

/** Label for a key that has no name. */
private const val UNKNOWN_KEY = "?"

/** How long a jump keeps the jump key lit. */
private const val JUMP_PULSE_NS = 75_000_000L

/**
 * One second in nanoseconds.
 */
private const val JUMP_IDLE_NS = 1_000_000_000L

/** How far back the jump hold start is dated. */
private const val JUMP_HOLD_BACKDATE_NS = 100_000_000L

/** Arrow glyphs. */
private const val UP = "\u25B2"
private const val DOWN = "\u25BC"
private const val LEFT = "\u25C0"
private const val RIGHT = "\u25B6"

/** Codes of the up, down, left and right arrow keys. */
private val ARROW_CODES = intArrayOf(82, 81, 80, 79)
private const val UP_SHORT = "Up"
private const val DOWN_SHORT = "Down"
private const val LEFT_SHORT = "Left"
private const val RIGHT_SHORT = "Right"
