/*
 * Holds the mutable state for a set of keys: a KeyFade for each key plus a custom one;
 * Compose-observed attackCps, useCps, rev and px; and plain, unobserved fields for click times,
 * held key and mouse codes, jump timing, dirty and lastNanos.
 */
package org.melmevik.evergreenhud.client.hud.keystrokes

import androidx.compose.runtime.mutableStateOf

internal class KeyState {
    val forward = KeyFade()
    val left = KeyFade()
    val back = KeyFade()
    val right = KeyFade()
    val jump = KeyFade()
    val attack = KeyFade()
    val use = KeyFade()
    val sprint = KeyFade()
    val sneak = KeyFade()
    val attackCps = mutableStateOf(0)
    val useCps = mutableStateOf(0)
    /**
     * Presized for 20 timestamps but still grows past that like any ArrayList.
     */
    val attackClicks = ArrayList<Long>(20)
    val useClicks = ArrayList<Long>(20)
    val downKeys = HashSet<Int>()
    val downMouse = HashSet<Int>()
    val custom = KeyFade()
    var jumpWasHeld = false
    var jumpHeldSince = 0L
    val rev = mutableStateOf(0)
    val px = mutableStateOf(0f)
    var dirty = false
    var lastNanos = System.nanoTime()
}
