/* Stand-in for the maker's HUD library's click and hover regions and HUD look-ups (the library is not fetched). */
package org.melmevik.oneconfig.api.hud.v1

import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.CopyOnWriteArrayList
import net.minecraft.client.gui.Gui

enum class HudMouseButton { Left, Right, Middle }

/** A region of [hud] at ([x], [y]) ([local]: from the HUD's top left), [w] x [h], until [expiresAt] (ms). */
private class Region(
    val hud: Hud, val id: String, val x: Float, val y: Float, val w: Float, val h: Float, val local: Boolean,
    val buttons: Set<HudMouseButton>, val expiresAt: Long, val onClick: (() -> Unit)?,
) {
    fun contains(px: Float, py: Float): Boolean {
        val left = if (local) hud.x + x else x
        val top = if (local) hud.y + y else y
        return System.currentTimeMillis() < expiresAt && px >= left && px < left + w && py >= top && py < top + h
    }
}

private val regions = CopyOnWriteArrayList<Region>()
private val hovered = mutableStateOf<Pair<Hud, String>?>(null)

private fun Hud.declare(region: Region) {
    regions.removeIf { it.hud === this && it.id == region.id }
    regions += region
}

/** Declares a region that runs [onClick] when clicked with one of [buttons] while the HUD shows. */
fun Hud.clickRegion(id: String, x: Float, y: Float, w: Float, h: Float, local: Boolean, buttons: Set<HudMouseButton>, expiry: Long, onClick: () -> Unit) =
    declare(Region(this, id, x, y, w, h, local, buttons, expiry, onClick))

/** Declares a region that only tracks the pointer. */
fun Hud.hoverRegion(id: String, x: Float, y: Float, w: Float, h: Float, local: Boolean, expiry: Long) =
    declare(Region(this, id, x, y, w, h, local, emptySet(), expiry, null))

/** whether the pointer is over the region [id] (snapshot state: a composable reading it recomposes) */
fun Hud.isClickRegionHovered(id: String): Boolean = hovered.value.let { it != null && it.first === this && it.second == id }

fun Hud.removeClickRegion(id: String) {
    regions.removeIf { it.hud === this && it.id == id }
    if (isClickRegionHovered(id)) hovered.value = null
}

private fun HudManager.at(x: Float, y: Float): Region? =
    regions.lastOrNull { it.contains(x, y) && placed().contains(it.hud) && !it.hud.hidden && it.hud.isVisible.value }

/** Moves the pointer to ([x], [y]) on the scaled screen; returns the region it is over, as "hud:id". */
fun HudManager.hover(x: Float, y: Float): String? {
    val region = at(x, y)
    hovered.value = region?.let { it.hud to it.id }
    return region?.let { "${it.hud.id}:${it.id}" }
}

/** Clicks at ([x], [y]) with [button]: runs the region's action there; returns it as "hud:id". */
fun HudManager.click(x: Float, y: Float, button: HudMouseButton): String? {
    val region = at(x, y)?.takeIf { button in it.buttons } ?: return null
    region.onClick?.invoke()
    return "${region.hud.id}:${region.id}"
}

/** the scaled screen the HUDs are placed on */
val HudManager.guiScreenWidth: Float get() = Gui.SCALED_WIDTH.toFloat()
val HudManager.guiScreenHeight: Float get() = Gui.SCALED_HEIGHT.toFloat()

/** placed HUDs of [type] */
fun <T : Hud> HudManager.getHudsOfType(type: Class<T>): List<T> = placed().filterIsInstance(type)

/** the placed HUD whose [instanceId] is [id] */
fun HudManager.instanceById(id: String): Hud? = placed().firstOrNull { it.instanceId == id }

/** a placed HUD's own id: its kind's id and its place among that kind's copies */
val Hud.instanceId: String get() = id + "#" + HudManager.placed().filter { it.id == id }.indexOf(this)

/** [hud] and every placed HUD with a merged background that touches it, directly or through others */
fun HudManager.mergeGroupOf(hud: Hud): List<Hud> {
    if (!hud.bgMerged) return listOf(hud)
    val merged = placed().filter { it.bgMerged && !it.hidden && it.isVisible.value }
    val group = mutableListOf(hud)
    var i = 0
    while (i < group.size) {
        val a = group[i++]
        for (b in merged) if (b !in group && touches(a, b)) group += b
    }
    return group
}

private fun touches(a: Hud, b: Hud): Boolean =
    a.x <= b.x + b.renderedW + 2f && b.x <= a.x + a.renderedW + 2f && a.y <= b.y + b.renderedH + 2f && b.y <= a.y + a.renderedH + 2f
