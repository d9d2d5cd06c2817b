/*
 * Pairs a grid slot's index and x, y position with its item stack.
 */
package org.melmevik.evergreenhud.client.hud.item

import net.minecraft.unmapped.C_88708284

class ItemGridSlot(val index: Int, val x: Float, val y: Float, val stack: C_88708284)
