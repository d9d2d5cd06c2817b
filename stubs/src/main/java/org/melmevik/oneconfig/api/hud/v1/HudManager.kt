/* Stand-in for the maker's HUD library's manager (the library is not fetched). */
package org.melmevik.oneconfig.api.hud.v1

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.minecraft.client.gui.Gui

/**
 * Keeps the registered HUD kinds (their previews) and the placed copies, runs their updates and
 * draws them: [frame] is one screen of HUDs, each at its position; while editing, the screen is
 * dimmed, placed HUDs are outlined and a side panel shows every kind's preview.
 */
object HudManager {
    private val previews = mutableStateListOf<Hud>()
    private val placed = mutableStateListOf<Hud>()
    private val editing = mutableStateOf(false)

    fun isEditing(): Boolean = editing.value

    /** whether the game's debug screen is open */
    val isDebugScreenVisible: Boolean
        get() = net.minecraft.client.Minecraft.m_20213497().f_58088711.debugEnabled

    /** Enters or leaves the editor; every HUD updates on the next frame, so previews show at once. */
    fun setEditing(on: Boolean) {
        editing.value = on
        for (hud in placed + previews) hud.requestUpdate()
    }

    /** Registers one preview of each kind and sets it up. */
    fun register(vararg huds: Hud) {
        for (hud in huds) {
            previews += hud
            hud.setup()
        }
    }

    fun previews(): List<Hud> = previews.toList()

    fun placed(): List<Hud> = placed.toList()

    /** the registered kind whose id or name (spaces left out) is [name], any case */
    fun kind(name: String): Hud? = previews.firstOrNull {
        it.id.equals(name, true) || it.name.replace(" ", "").equals(name.replace("_", ""), true)
    }

    /** Places a copy of [kind] at ([x], [y]) and sets it up. */
    fun place(kind: Hud, x: Float, y: Float): Hud = kind.place(x, y).also {
        placed += it
        it.setup()
    }

    fun remove(hud: Hud) {
        if (placed.remove(hud)) hud.remove()
    }

    /** Updates what is due and asks each shown HUD whether it shows; call once before each frame. */
    fun tick(now: Long) {
        for (hud in placed.toList()) hud.frame(now)
        if (editing.value) for (hud in previews.toList()) hud.frame(now)
    }

    /** One screen of HUDs. */
    val frame: @Composable () -> Unit = { Frame() }

    @Composable
    private fun Frame() {
        Box(Modifier.fillMaxSize().then(if (editing.value) Modifier.background(Color(0x66000000)) else Modifier)) {
            // keyed by the option revision too: setting an option composes the HUD anew
            for (hud in placed) key(hud, hud.optionRevision.value) {
                if (!hud.hidden && hud.isVisible.value) {
                    Box(Modifier.offset(hud.x.dp, hud.y.dp).onSizeChanged { hud.measured(it.width.toFloat() / Gui.SCALE, it.height.toFloat() / Gui.SCALE) }.then(if (editing.value) Modifier.border(0.5.dp, Color(0xCCFFFFFF)) else Modifier)) {
                        hud.Content()
                    }
                }
            }
            if (editing.value) {
                Column(
                    Modifier.align(Alignment.TopEnd).fillMaxHeight().background(Color(0xE0202024)).padding(6.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    BasicText("HUDs", style = TextStyle(Color.White, fontSize = 9.sp))
                    for (hud in previews) key(hud, hud.optionRevision.value) {
                        BasicText(hud.name, style = TextStyle(Color(0xFFB0B0B8), fontSize = 6.sp))
                        if (hud.isVisible.value) hud.Content()
                    }
                }
            }
        }
    }
}
